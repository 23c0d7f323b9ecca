/*
 * Records microphone audio into an AAC/MPEG-4 temp file in the cache directory and returns it as a
 * base64 data URI plus its length in whole seconds. startRecording must run first: it creates the
 * file and recorder and notes the start time, which stopRecording or cancelRecording then use up.
 * Both ending calls clear the recorder and delete the temp file, so each recording gives at most
 * one result and a second stop returns null.
 */
package com.dorvefen.app.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var currentOutputFile: File? = null
    private var startTimeMs: Long = 0L

    fun startRecording(): Boolean {
        return try {
            // createTempFile gives each recording a unique name, so an earlier file is never
            // overwritten.
            val outputFile = File.createTempFile("record_", ".m4a", context.cacheDir)
            currentOutputFile = outputFile

            // API 31 and later take the context in the constructor; older versions use the
            // deprecated no-argument form.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            // Kept in the field before setup, so the catch below releases it if prepare or start
            // fails.
            recorder = mediaRecorder

            // MediaRecorder needs this order: source, then output format, then encoder settings
            // and output file, then prepare and start.
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64000)
                setAudioSamplingRate(44100)
                setOutputFile(outputFile.absolutePath)
                prepare()
                start()
            }
            // Taken only after start() succeeds; stopRecording derives the duration from it.
            startTimeMs = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "Failed to start recording", e)
            recorder?.release()
            recorder = null
            false
        }
    }

    /** Returns current recording amplitude (0–32767). */
    fun getMaxAmplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    fun stopRecording(): Pair<String, Int>? {
        return try {
            // Integer division truncates and very short clips round up to one, e.g. 2.7 s gives 2
            // and 0.4 s gives 1.
            val durationSecs = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt().coerceAtLeast(1)
            recorder?.apply { stop(); release() }
            recorder = null
            val file = currentOutputFile ?: return null
            // A missing or empty file means nothing was captured, so null is returned; finally
            // still deletes it.
            if (!file.exists() || file.length() == 0L) return null
            // The prefix marks the payload as MP4 audio; NO_WRAP keeps the base64 on a single
            // line.
            val base64 = "data:audio/mp4;base64," +
                Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            Pair(base64, durationSecs)
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "Error stopping recording", e)
            recorder?.release(); recorder = null; null
        } finally {
            // The recording has been read (or lost), so its temp file goes.
            currentOutputFile?.delete()
            currentOutputFile = null
        }
    }

    /**
     * Discards the recording: stop errors are ignored, and finally always drops the recorder
     * reference and deletes the file.
     */
    fun cancelRecording() {
        try {
            recorder?.apply { stop(); release() }
        } catch (_: Exception) {
        } finally {
            recorder = null
            currentOutputFile?.delete()
            currentOutputFile = null
        }
    }
}
