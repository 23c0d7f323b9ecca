package com.dorvefen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.ui.theme.DorvefenTheme
import com.dorvefen.app.util.configureAppCheck

/**
 * The launcher: sets the app theme around the root composable.
 * A FragmentActivity (a ComponentActivity), so the biometric app lock can attach its prompt.
 */
class MainActivity : FragmentActivity() {
    // The intent that started or last reached the activity: a notification's or a link's entry.
    private val entryIntent = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        entryIntent.value = intent
        configureAppCheck(this, intent)
        val repository = DorvefenRepository(applicationContext)
        setContent {
            DorvefenTheme {
                DorvefenApp(repository, entryIntent.value)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        entryIntent.value = intent
    }
}
