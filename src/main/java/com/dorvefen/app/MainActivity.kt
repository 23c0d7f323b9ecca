package com.dorvefen.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.ui.theme.DorvefenTheme
import com.dorvefen.app.util.configureAppCheck

/**
 * The launcher: sets the app theme around the root composable.
 * A FragmentActivity (a ComponentActivity), so the biometric app lock can attach its prompt.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureAppCheck(this, intent)
        val repository = DorvefenRepository(applicationContext)
        setContent {
            DorvefenTheme {
                DorvefenApp(repository)
            }
        }
    }
}
