package com.dorvefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.data.DorvefenRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity under Robolectric. Signed out it prints the texts of its first screen and saves
 * target/start-screen.png; signed in with a user the run creates it saves the main screen and one screen per
 * area under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun closeApp() {
        scenario?.close()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun startsWithTheAppAndComposesTheFirstScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is DorvefenApplication)

        val texts = shownTexts(activity.window.decorView)
        println("FIRST SCREEN TEXTS: $texts")
        assertTrue("texts were $texts", "Pookie Chat" in texts)
        save(activity.window.decorView, File("target/start-screen.png"))
    }

    @Test
    fun signedInItShowsTheMainScreenAndOneScreenPerArea() {
        val repo = DorvefenRepository(ApplicationProvider.getApplicationContext())
        val friend = newTestUser(repo, "Friend")
        val me = newTestUser(repo, "Starter")
        runBlocking { repo.firestore.collection("users").document(me.id).update("isAdmin", true).await() }
        switchTestUser(repo, me)
        runBlocking {
            repo.refreshUsersDirectory(true)
            repo.sendMessage(repo.createOrGetDirectChat(friend).id, "Hello from the start", me.displayName)
        }
        val menu = { item: String -> tap("More options"); tap(item) }
        val areas = linkedMapOf<String, () -> Unit>(
            "main-screen" to {},
            "chat-detail" to { tap(friend.displayName); waitFor("Hello from the start") },
            "profile-sheet" to { tap(friend.displayName); waitFor("Back"); tap(friend.displayName) },
            "explore" to { tap("Explore") },
            "status-and-channels" to { tap("Updates"); waitFor("My status") },
            "call-log" to { tap("Calls") },
            "insta-mode" to { menu("Insta mode"); waitFor("Pookie Feed") },
            "settings" to { menu("Settings"); waitFor("Privacy") },
            "admin-panel" to { menu("Admin Panel") },
            "communities" to { menu("Communities") },
            "pookie-map" to { menu("Pookie Map") },
            "shop" to { menu("Shop") },
            "study-hub" to { menu("Study Hub"); waitFor("1. Hydrogen") },
            "ai-helper" to { menu("Pookie AI") },
        )
        for ((area, open) in areas) {
            scenario?.close()
            scenario = ActivityScenario.launch(MainActivity::class.java)
            waitFor("Chats")
            open()
            rule.waitForIdle()
            scenario!!.onActivity { save(it.window.decorView, File("target/screens/$area.png"), withDialogs = true) }
        }
        println("SCREENS: ${File("target/screens").list()?.sorted()}")
    }

    private fun tap(text: String) = waitFor(text).performClick()

    private fun waitFor(text: String) = (hasText(text) or hasContentDescription(text)).let { m ->
        rule.waitUntil(5_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m).onFirst()
    }

    /** Draws [v]'s window, and with [withDialogs] every window over it (sheets, dialogs, menus), into [file]. */
    private fun save(v: View, file: File, withDialogs: Boolean = false) {
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
        @Suppress("UNCHECKED_CAST")
        val windows = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
            .toList().dropWhile { it != v }.takeIf { withDialogs && it.isNotEmpty() } ?: listOf(v)
        windows.forEach { w ->
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
