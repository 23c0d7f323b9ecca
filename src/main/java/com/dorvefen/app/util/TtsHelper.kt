package com.dorvefen.app.util

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide Text-To-Speech reader.
 *
 * A single TextToSpeech engine instance is initialised lazily on first
 * use and kept around. The reader exposes the id of whichever utterance
 * is currently being spoken as a StateFlow, so callers can show whether
 * a given item is speaking.
 *
 * Language choice: we auto-detect Hindi (Devanagari script scan) vs
 * English (everything else, including Latin-script text) and ask the
 * engine for that locale. If the engine doesn't have the requested
 * language available, we fall back to the device's default locale
 * (when the engine supports it) rather than failing.
 */
object TtsHelper {

    private var tts: TextToSpeech? = null
    private var initialized = false
    /**
     * Holds only the latest request made before the engine is ready; a second early speak replaces
     * the first.
     */
    private var pendingSpeak: Triple<String, String, Boolean?>? = null

    private val _activeUtteranceId = MutableStateFlow<String?>(null)

    /** The id of the utterance currently being spoken (null = nothing). */
    val activeUtteranceId: StateFlow<String?> = _activeUtteranceId.asStateFlow()

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    /**
     * Synchronized so two concurrent first calls cannot each build an engine.
     */
    @Synchronized
    private fun ensureEngine(context: Context) {
        if (tts != null) return
        // The application context keeps the long-lived engine from holding an Activity.
        val appCtx = context.applicationContext
        // Init completes asynchronously; until this callback runs, speak() queues into
        // pendingSpeak.
        tts = TextToSpeech(appCtx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                initialized = true
                _isReady.value = true
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        // Null or empty ids are ignored so they never overwrite the tracked id.
                        if (!utteranceId.isNullOrEmpty()) {
                            _activeUtteranceId.value = utteranceId
                        }
                    }

                    override fun onDone(utteranceId: String?) {
                        // The id check matters because QUEUE_FLUSH stops an old utterance after a
                        // new id is already active; its late onDone/onStop must not clear the new
                        // one.
                        if (_activeUtteranceId.value == utteranceId) {
                            _activeUtteranceId.value = null
                        }
                    }

                    // Both onError overloads are overridden so either callback form clears the
                    // state.
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        if (_activeUtteranceId.value == utteranceId) {
                            _activeUtteranceId.value = null
                        }
                    }

                    override fun onError(utteranceId: String?, errorCode: Int) {
                        if (_activeUtteranceId.value == utteranceId) {
                            _activeUtteranceId.value = null
                        }
                    }

                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        if (_activeUtteranceId.value == utteranceId) {
                            _activeUtteranceId.value = null
                        }
                    }
                })
                // The queued request is cleared before replaying so it runs once.
                pendingSpeak?.let { (id, clean, forceHindi) ->
                    pendingSpeak = null
                    speakInternal(id, clean, forceHindi)
                }
            } else {
                // Clears the id that speak() set optimistically while waiting for init. The failed
                // engine is dropped, so the next speak() builds a new one.
                tts?.shutdown()
                tts = null
                initialized = false
                _isReady.value = false
                _activeUtteranceId.value = null
            }
        }
    }

    /**
     * Toggle-style API: if [utteranceId] is already the one that is
     * speaking, this stops it. Otherwise it (re)starts speaking
     * [rawText] under that id.
     *
     * Returns true if speech was started (or queued until the engine is
     * ready), false if it was stopped instead or could not be started.
     */
    fun toggleSpeak(
        context: Context,
        utteranceId: String,
        rawText: String,
        forceHindi: Boolean? = null
    ): Boolean {
        // While a request is pending its id is already active, so a second toggle cancels it
        // through stop().
        if (_activeUtteranceId.value == utteranceId) {
            stop()
            return false
        }
        return speak(context, utteranceId, rawText, forceHindi)
    }

    /**
     * @param forceHindi optional language override. Default: detect from script.
     */
    fun speak(
        context: Context,
        utteranceId: String,
        rawText: String,
        forceHindi: Boolean? = null
    ): Boolean {
        val cleaned = sanitizeForSpeech(rawText)
        if (cleaned.isBlank()) return false

        ensureEngine(context)

        if (!initialized || tts == null) {
            pendingSpeak = Triple(utteranceId, cleaned, forceHindi)
            // Set before the engine is ready so the UI shows speaking at once.
            _activeUtteranceId.value = utteranceId
            return true
        }

        return speakInternal(utteranceId, cleaned, forceHindi)
    }

    private fun speakInternal(utteranceId: String, cleanedText: String, forceHindi: Boolean?): Boolean {
        val engine = tts ?: return false
        // One character in the Devanagari block U+0900–U+097F selects Hindi; forceHindi overrides
        // this either way, false forcing English.
        val hasDevanagari = cleanedText.any { it.code in 0x0900..0x097F }
        val wantHindi = forceHindi ?: hasDevanagari

        val preferredLocale = if (wantHindi) Locale("hi", "IN") else Locale.US
        val available = engine.isLanguageAvailable(preferredLocale)
        // LANG_AVAILABLE is the lowest non-negative result; the country and variant results rank
        // higher and missing or unsupported ones are negative. If the fallback also fails, the
        // previous language is kept.
        if (available >= TextToSpeech.LANG_AVAILABLE) {
            engine.language = preferredLocale
        } else {
            val fallback = Locale.getDefault()
            if (engine.isLanguageAvailable(fallback) >= TextToSpeech.LANG_AVAILABLE) {
                engine.language = fallback
            }
        }
        engine.setSpeechRate(1.0f)
        engine.setPitch(1.0f)

        _activeUtteranceId.value = utteranceId
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        }
        // QUEUE_FLUSH drops whatever is playing or queued.
        val res = engine.speak(cleanedText, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
        if (res != TextToSpeech.SUCCESS) {
            _activeUtteranceId.value = null
            return false
        }
        return true
    }

    fun stop() {
        pendingSpeak = null
        _activeUtteranceId.value = null
        try {
            tts?.stop()
        } catch (_: Exception) {
        }
    }

    /**
     * Replaces URLs with the word "link", turns markdown symbols into
     * spaces and collapses whitespace, so that the TTS engine doesn't
     * literally speak things like "asterisk asterisk" or read out a raw
     * https://… URL.
     */
    private fun sanitizeForSpeech(raw: String): String {
        return raw
            .replace(Regex("https?://\\S+"), "link")
            .replace(Regex("[*_`~#>]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
