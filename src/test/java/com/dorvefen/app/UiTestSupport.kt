/*
 * Shared helpers for Robolectric tests: reading the texts a Compose tree shows, drawing a window
 * together with the windows stacked over it, and creating or signing in test accounts on Firebase
 * Auth and Firestore. shownTexts first idles the main looper so pending composition settles. It
 * then finds the first ViewRootForTest, searching depth first, and walks its unmerged semantics
 * tree. newTestUser and switchTestUser block on Task awaits with runBlocking. switchTestUser wipes
 * the repository's local and in-memory chat state before signing in, so each switch acts like a
 * fresh device. AppUiTest uses these helpers to launch MainActivity as a given user and to close
 * it after each test.
 */
package com.dorvefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import java.util.UUID
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Texts shown by the Compose tree under [root]'s window. */
fun shownTexts(root: View): List<String> {
    // Runs queued main-looper work so the semantics tree reflects the latest state before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    val owner = findComposeRoot(root) ?: throw AssertionError("no Compose root view")
    val out = mutableListOf<String>()
    // The unmerged tree keeps each text-bearing node separate, so a button's label and the texts
    // of its children come back as distinct entries.
    collectTexts(owner.semanticsOwner.unmergedRootSemanticsNode, out)
    return out
}

/**
 * Depth-first search that returns the first ViewRootForTest it meets. It returns null when the
 * subtree has none, and shownTexts turns that null into an AssertionError.
 */
private fun findComposeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
    return null
}

private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
    // A Text property can hold several annotated strings; each one is added in order, then any
    // editable text, with a parent's texts added before its children's.
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
    node.children.forEach { collectTexts(it, out) }
}

/** [v]'s window as drawn now and, with [withDialogs], every window over it (sheets, dialogs, menus). */
fun drawWindow(v: View, withDialogs: Boolean = false): Bitmap {
    // Width and height are clamped to at least 1 px because createBitmap rejects zero sizes, for
    // example for a view that has not been laid out yet.
    val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // WindowManagerGlobal is a hidden platform class reached by reflection; its mViews list holds
    // each attached window's root view in attach order.
    val global = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
    // The list is copied and then trimmed to start at v, so only v and the windows attached after
    // it, which are drawn on top of it, remain. If withDialogs is false or v is not in the list,
    // only v is drawn.
    @Suppress("UNCHECKED_CAST")
    val windows = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
        .toList().dropWhile { it != v }.takeIf { withDialogs && it.isNotEmpty() } ?: listOf(v)
    windows.forEach { w ->
        val at = IntArray(2).also { w.getLocationOnScreen(it) }
        // Each window is shifted to its on-screen position so overlays land where they appear over
        // v; save and restore keep each shift from carrying over to the next window.
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        w.draw(canvas)
        canvas.restore()
    }
    return bmp
}

/** A new account (password "secret123") with its users/{uid} profile, named uniquely after [name]. */
fun newTestUser(repo: DorvefenRepository, name: String, phone: String = ""): UserProfile = runBlocking {
    // Six characters of a random UUID keep the email, display name and username unique across
    // tests sharing one backend.
    val tag = UUID.randomUUID().toString().take(6)
    val email = "${name.lowercase()}_$tag@example.com"
    // The `!!` fails the test outright if account creation returns no user.
    val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123").await().user!!.uid
    val profile = UserProfile(id = uid, displayName = "$name $tag", email = email, username = name.lowercase() + tag, phoneNumber = phone)
    // The profile is written under the uid, so lookups by uid find it.
    repo.firestore.collection("users").document(uid).set(profile).await()
    profile
}

/** Signs [user] in as if on their own phone: the local store starts empty, the user directory is loaded. */
fun switchTestUser(repo: DorvefenRepository, user: UserProfile) = runBlocking {
    val auth = FirebaseAuth.getInstance()
    // The old session and all cached chats and messages are dropped before signing in, so nothing
    // from the previous account leaks into the new one.
    auth.signOut()
    repo.localStore.clearAll()
    repo.core.inMemoryChatsByUid.clear()
    repo.core.inMemoryMessagesByChat.clear()
    auth.signInWithEmailAndPassword(user.email, "secret123").await()
    // Once signed in, the user directory is reloaded so peers created earlier can be resolved.
    repo.refreshUsersDirectory(true)
}

/** What the tests that drive MainActivity share: the app started as a user on their own phone, and texts found by text or description. */
abstract class AppUiTest {
    /**
     * An empty compose rule launches no activity itself; it attaches to whatever ActivityScenario
     * launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    protected val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Lazy, so the repository is built on first use, once Robolectric has set up the application
     * context.
     */
    protected val repo by lazy { DorvefenRepository(ApplicationProvider.getApplicationContext()) }
    protected var scenario: ActivityScenario<MainActivity>? = null

    /**
     * After each test the activity is closed and the account signed out, so the next test starts
     * with no activity and no session.
     */
    @After fun closeApp() {
        scenario?.close()
        auth.signOut()
    }

    /** Starts MainActivity signed in as [user] on their own phone. */
    protected fun openAppAs(user: UserProfile) {
        // Any earlier activity is closed first, so only one MainActivity observes the new user's
        // state.
        scenario?.close()
        switchTestUser(repo, user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches text or content description, so icon buttons that are labelled only by a description
     * are found too.
     */
    protected fun nodes(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text))
    protected open fun shown(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to five seconds, throwing on timeout, then returns the first match. The method is
     * open so subclasses can run other timers while waiting.
     */
    protected open fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(5_000) { shown(text) }
        return nodes(text).onFirst()
    }
}
