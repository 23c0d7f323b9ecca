package com.dorvefen.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.Shadows.shadowOf

/** Texts shown by the Compose tree under [root]'s window. */
fun shownTexts(root: View): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val owner = findComposeRoot(root) ?: throw AssertionError("no Compose root view")
    val out = mutableListOf<String>()
    collectTexts(owner.semanticsOwner.unmergedRootSemanticsNode, out)
    return out
}

private fun findComposeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
    return null
}

private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
    node.children.forEach { collectTexts(it, out) }
}

/** A new account (password "secret123") with its users/{uid} profile, named uniquely after [name]. */
fun newTestUser(repo: DorvefenRepository, name: String, phone: String = ""): UserProfile = runBlocking {
    val tag = UUID.randomUUID().toString().take(6)
    val email = "${name.lowercase()}_$tag@example.com"
    val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123").await().user!!.uid
    val profile = UserProfile(id = uid, displayName = "$name $tag", email = email, username = name.lowercase() + tag, phoneNumber = phone)
    repo.firestore.collection("users").document(uid).set(profile).await()
    profile
}

/** Signs [user] in as if on their own phone: the local store starts empty. */
fun switchTestUser(repo: DorvefenRepository, user: UserProfile) = runBlocking {
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    repo.localStore.clearAll()
    repo.core.inMemoryChatsByUid.clear()
    repo.core.inMemoryMessagesByChat.clear()
    auth.signInWithEmailAndPassword(user.email, "secret123").await()
}
