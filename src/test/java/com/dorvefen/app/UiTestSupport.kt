package com.dorvefen.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
