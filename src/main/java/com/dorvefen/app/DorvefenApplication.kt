/*
 * Runs once at process start: it makes sure a Firebase app exists, then creates the notification
 * channels. Firebase is initialized only when no app is registered yet. If the default
 * initialization throws, it retries with options built in code. Each stage has its own try block,
 * so a Firebase failure is only logged and channel setup still runs.
 */
package com.dorvefen.app

import android.app.Application
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.dorvefen.app.util.NotificationHelper

class DorvefenApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                try {
                    FirebaseApp.initializeApp(this)
                } catch (e: Exception) {
                    // Default init failed; retry with explicit options
                    Log.w(
                        "DorvefenApplication",
                        "Default FirebaseApp init, attempting with options: " + e.message
                    )
                    val options: FirebaseOptions = FirebaseOptions.Builder()
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setStorageBucket("YOUR_FIREBASE_STORAGE_BUCKET").build()
                    // If this retry also throws, the outer catch logs the error instead of letting
                    // startup fail.
                    FirebaseApp.initializeApp(this, options)
                }
            }
        } catch (t: Exception) {
            Log.e("DorvefenApplication", "FirebaseApp initialization error: " + t.message, t)
        }

        try {
            NotificationHelper.createNotificationChannels(this)
        } catch (e: Exception) {
            Log.e("DorvefenApplication", "Error creating notification channels", e)
        }
    }
}
