/*
 * Sets up Firebase App Check, first making sure a default FirebaseApp exists and then choosing a
 * provider by build type. Debug builds copy a token from the launching Intent into a
 * SharedPreferences store before installing the debug provider. Release builds look up a site key
 * string resource by name and install the reCAPTCHA provider only when that key is present and
 * non-blank. Failures are logged rather than thrown, so callers never receive an exception.
 */
package com.dorvefen.app.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory
import com.dorvefen.app.BuildConfig

/**
 * Installs the Firebase App Check provider factory: the debug provider for debug builds,
 * reCAPTCHA otherwise.
 */
fun configureAppCheck(context: Context, intent: Intent?) {
    try {
        // Initialising only when no app exists avoids creating a second default app, and the
        // getInstance calls below need one to exist.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }

        if (BuildConfig.DEBUG) {
            // ── Custom token storage flow for Debug builds ──
            val debugToken = intent?.getStringExtra("FIREBASE_APPCHECK_DEBUG_TOKEN")
            // A null or empty extra only skips the write; the debug factory is still installed
            // afterwards.
            if (!debugToken.isNullOrEmpty()) {
                // Dynamically find the preference store name
                val persistenceKey = FirebaseApp.getInstance().persistenceKey
                // The store name joins a fixed prefix with this FirebaseApp's persistence key, so
                // each app instance gets its own store.
                val storeName = "com.google.firebase.appcheck.debug.store.$persistenceKey"

                val prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE)
                // commit() writes synchronously, so the secret is stored before the debug factory
                // is installed below.
                prefs.edit().putString("com.google.firebase.appcheck.debug.DEBUG_SECRET", debugToken).commit()

                Log.d("AppCheckInit", "App Check debug secret configured successfully.")
            } else {
                Log.w("AppCheckInit", "No debug token found in Intent extra.")
            }

            // Inject DebugAppCheckProviderFactory
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                DebugAppCheckProviderFactory.getInstance()
            )
            Log.d("AppCheckInit", "DebugAppCheckProviderFactory installed.")

        } else {
            // ── Production reCAPTCHA flow ──
            val resId = context.resources.getIdentifier("recaptcha_site_key", "string", context.packageName)
            // getIdentifier returns 0 when no resource of that name exists, and in that case no
            // factory is installed at all.
            if (resId != 0) {
                val siteKey = context.getString(resId)
                if (siteKey.isNotBlank()) {
                    FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
                        RecaptchaAppCheckProviderFactory.getInstance(siteKey)
                    )
                    Log.d("AppCheckInit", "RecaptchaAppCheckProviderFactory installed.")
                } else {
                    Log.e("AppCheckInit", "recaptcha_site_key resource string is blank.")
                }
            } else {
                Log.e("AppCheckInit", "recaptcha_site_key string resource not found in package.")
            }
        }
    } catch (e: Exception) {
        // Any exception, including one from initialisation, ends here; App Check is then left
        // without a factory installed by this call.
        Log.e("AppCheckInit", "Failed to initialize Firebase App Check", e)
    }
}
