// Stand-in for the value types of Firebase AI Logic (com.google.firebase.ai.type): plain, in memory.
package com.google.firebase.ai.type

interface Part

class TextPart(val text: String) : Part

class Content(val role: String? = "user", val parts: List<Part>) {
    class Builder {
        private val parts = ArrayList<Part>()

        fun text(text: String): Builder = apply { parts.add(TextPart(text)) }

        internal fun build(role: String?) = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content = Content.Builder().apply(init).build(role)

/**
 * The text is stored as given, while the real response derives its text from its candidates.
 */
class GenerateContentResponse internal constructor(val text: String?)

class GenerativeBackend private constructor() {
    companion object {
        @JvmStatic
        fun googleAI(): GenerativeBackend = GenerativeBackend()
    }
}
