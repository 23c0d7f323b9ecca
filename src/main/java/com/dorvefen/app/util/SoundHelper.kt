/*
 * Synthesizes short call and message sounds as 16-bit mono PCM at 44100 Hz, plays them through
 * static AudioTrack instances, and adds vibration patterns where a Context is given. The incoming
 * ringtone and the outgoing ringback loop without end, so their job and track are kept in the two
 * shared volatile fields, and stopCallAudio is the only code that ends them. Every call-related
 * entry point first calls stopCallAudio, so at most one looping call sound is tracked at a time.
 * The one-shot sounds wait a fixed delay and then stop and release their own track, falling back
 * to a ToneGenerator beep only if building or playing the PCM track throws before its return. The
 * notification and message sounds never touch the shared fields and can play over a ringing call
 * sound.
 */
package com.dorvefen.app.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Sound & Haptic Helper — fully self-contained, zero external files needed.
 * مولد صوتي متكامل بملاحظة صعودية وهزة اهتزازية عند الإشعار.
 */
object SoundHelper {

    private const val TAG = "SoundHelper"

    /**
     * Job of the current looping call sound; only startIncomingMusicalRingtone and
     * startOutgoingRingback store it, so the call-ended and busy jobs can never be cancelled
     * through it. Volatile because Dispatchers.Default threads and caller threads both read and
     * write it.
     */
    @Volatile
    private var activeCallSoundJob: Job? = null
    /**
     * Looping track started by the ringtone or ringback coroutine; it keeps playing after that
     * coroutine finishes, so releasing it here is the only way the sound stops.
     */
    @Volatile
    private var activeAudioTrack: AudioTrack? = null

    /**
     * Tears down the tracked call sound; each half has its own try so a failure cancelling the job
     * still lets the track be released. Calling it twice is harmless because both fields are
     * nulled.
     */
    fun stopCallAudio() {
        try {
            // Cancelling first matters while a job is still synthesizing: the job's isActive check
            // then sees the cancellation and releases its new track instead of publishing and
            // playing it. For the ringtone it also ends the vibration loop, though a waveform
            // already running is not cut short here.
            activeCallSoundJob?.cancel()
            activeCallSoundJob = null
        } catch (_: Exception) {}
        try {
            activeAudioTrack?.let { track ->
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    // Pause, flush and stop run only on a playing track; a track that was never
                    // started, or is already stopped, goes straight to release.
                    track.pause()
                    track.flush()
                    track.stop()
                }
                // Release runs whatever the play state, so the native resources of a stopped or
                // paused track are freed too.
                track.release()
            }
            activeAudioTrack = null
        } catch (_: Exception) {}
    }

    /**
     * محاكاة نغمة استقبال اتصال موسيقية متكررة
     */
    fun startIncomingMusicalRingtone(context: Context? = null) {
        // Stops any ringback or earlier ringtone so two looping tracks never overlap.
        stopCallAudio()
        // The job is stored on the caller's thread right after launch, so a stopCallAudio issued
        // during synthesis already finds and cancels it.
        activeCallSoundJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                val sampleRate = 44100
                val melody = doubleArrayOf(
                    659.25, 783.99, 880.00, 987.77,
                    783.99, 659.25, 587.33, 659.25
                )
                val noteDurationMs = 180
                // 44100 × 180 / 1000 = 7938 samples per note.
                val noteSamples = sampleRate * noteDurationMs / 1000
                // 8 notes × 7938 = 63504 samples of melody plus 26460 samples (600 ms) left at
                // zero, giving 89964 samples, about 2.04 s per loop.
                val numSamples = noteSamples * melody.size + (sampleRate * 600 / 1000)

                val samplesBuffer = ShortArray(numSamples)
                for (idx in melody.indices) {
                    val freq = melody[idx]
                    val offset = idx * noteSamples
                    for (i in 0 until noteSamples) {
                        val t = i.toDouble() / sampleRate
                        val prog = i.toDouble() / noteSamples
                        // Decaying envelope per note: 1.0 at the note's start and exp(-4.2) ≈
                        // 0.015 at its end, so each note fades almost to silence before the next
                        // begins.
                        val env = exp(-prog * 4.2)
                        // Fundamental at weight 0.75 plus its octave at 0.25, so the sum stays
                        // within ±1.0.
                        val fundamental = sin(2.0 * PI * freq * t) * 0.75
                        val overtone = sin(2.0 * PI * freq * 2.0 * t) * 0.25
                        val finalVal = (fundamental + overtone) * env
                        // Peak is at most 1.0 × 32767 × 0.85 ≈ 27851, so the coerceIn never clips
                        // for these weights; it guards the Short conversion if they change.
                        val sampleVal = (finalVal * Short.MAX_VALUE * 0.85).toInt().coerceIn(-32768, 32767)
                        samplesBuffer[offset + i] = sampleVal.toShort()
                    }
                }

                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(samplesBuffer, 0, samplesBuffer.size)
                // Loop end is in frames, and a mono 16-bit frame is one sample, so numSamples
                // covers the whole buffer including the silent tail; a count of -1 loops until the
                // track is stopped.
                track.setLoopPoints(0, numSamples, -1)
                // A stopCallAudio during the synthesis has cancelled this job: the track is not started.
                if (!isActive) { track.release(); return@launch }
                // Published before play so a stopCallAudio arriving from here on releases this
                // track.
                activeAudioTrack = track
                track.play()

                // With no context the coroutine ends right after play, and the track keeps looping
                // on its own until stopCallAudio.
                if (context != null) {
                    // Vibration loop
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    }
                    // Each cycle lasts 2200 ms: a 1600 ms waveform (600 on, 400 off, 600 on) and
                    // 600 ms without vibration; delay is where cancellation from stopCallAudio
                    // ends the loop.
                    while (this.isActive) {
                        if (vibrator != null) {
                            // Repeat index -1 plays the pattern once; the surrounding loop
                            // provides the repetition.
                            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 400, 600), -1))
                        }
                        delay(2200)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Incoming musical ringtone error: ${e.message}")
            }
        }
    }

    /**
     * محاكاة رنة انتظار في اتصال صادر (Outgoing Ringback)
     */
    fun startOutgoingRingback() {
        // Ends a ringtone or earlier ringback so only this looping track is tracked.
        stopCallAudio()
        activeCallSoundJob = CoroutineScope(Dispatchers.Default).launch {
            val sampleRate = 44100
            val duration = 1600
            val pauseDuration = 2400
            val samples = sampleRate * duration / 1000
            val pauseSamples = sampleRate * pauseDuration / 1000
            // 70560 tone samples (1600 ms) plus 105840 zero samples (2400 ms) make 176400 samples,
            // one 4 s cycle per loop.
            val totalSamples = samples + pauseSamples

            val samplesBuffer = ShortArray(totalSamples)
            val freq1 = 440.0
            val freq2 = 480.0

            for (i in 0 until samples) {
                val t = i.toDouble() / sampleRate
                val prog = i.toDouble() / samples
                
                // Envelope with fade in/out
                val env = when {
                    // Linear fade-in over the first 5 % of the tone, 80 ms or 3528 samples.
                    prog < 0.05 -> prog / 0.05
                    // Linear fade-out over the last 10 %; at prog 0.95 the level is (1 − 0.95) /
                    // 0.1 = 0.5.
                    prog > 0.9 -> (1.0 - prog) / 0.1
                    else -> 1.0
                }
                
                // Two equal 440 Hz and 480 Hz sines, each weighted 0.5, so the sum stays within
                // ±1.0 before the envelope.
                val value = (0.5 * sin(2.0 * PI * freq1 * t) + 0.5 * sin(2.0 * PI * freq2 * t)) * env
                // Peak at most 32767 × 0.7 ≈ 22937, well inside the Short range.
                val sampleVal = (value * Short.MAX_VALUE * 0.7).toInt().coerceIn(-32768, 32767)
                samplesBuffer[i] = sampleVal.toShort()
            }

            // Only track building and playback are inside this try; a failure here logs a warning
            // and leaves nothing tracked.
            try {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(samplesBuffer, 0, samplesBuffer.size)
                // Loops the full 4 s buffer, tone plus pause, until stopCallAudio releases the
                // track.
                track.setLoopPoints(0, totalSamples, -1)
                if (!isActive) { track.release(); return@launch }
                // The job finishes after play; from here on the ringback lives only in
                // activeAudioTrack.
                activeAudioTrack = track
                track.play()
            } catch (e: Exception) {
                Log.w(TAG, "Outgoing ringback tone error: ${e.message}")
            }
        }
    }

    /**
     * تنبيه نظيف ومحايد عند إنهاء الاتصال (Call Ended Sound)
     */
    fun playCallEndedSound(context: Context? = null) {
        // Silences any ringing call sound first; this job is not stored, so a later stopCallAudio
        // does not interrupt the chime.
        stopCallAudio()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val sampleRate = 44100
                val frequencies = doubleArrayOf(783.99, 659.25, 523.25) // G5, E5, C5 descending
                val noteDurationMs = 110
                val noteSamples = sampleRate * noteDurationMs / 1000
                // 44100 × 110 / 1000 = 4851 samples per note, 14553 for three notes, about 330 ms.
                val numSamples = noteSamples * frequencies.size

                val samplesBuffer = ShortArray(numSamples)
                for (idx in frequencies.indices) {
                    val freq = frequencies[idx]
                    val offset = idx * noteSamples
                    for (i in 0 until noteSamples) {
                        val t = i.toDouble() / sampleRate
                        val prog = i.toDouble() / noteSamples
                        val env = exp(-prog * 4.5)
                        val value = sin(2.0 * PI * freq * t) * env
                        val sampleVal = (value * Short.MAX_VALUE * 0.85).toInt().coerceIn(-32768, 32767)
                        samplesBuffer[offset + i] = sampleVal.toShort()
                    }
                }

                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(samplesBuffer, 0, samplesBuffer.size)
                track.play()
                // 380 ms covers the 330 ms buffer with a 50 ms margin before stop.
                delay(380)
                // Its own try so a failing stop or release does not fall into the outer catch and
                // also play the fallback tone.
                try {
                    track.stop()
                    track.release()
                } catch (_: Exception) {}
                // Returning here skips the ToneGenerator, which runs only when an exception
                // escapes before this point.
                return@launch
            } catch (e: Exception) {}

            // Fallback beep; the 200 ms delay outlasts the 150 ms tone before release.
            try {
                val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 85)
                tg.startTone(ToneGenerator.TONE_PROP_PROMPT, 150)
                delay(200)
                tg.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * تنبيه نظيف عند انشغال أو رفض الرقم (Call Busy Tone)
     */
    fun playCallBusySound() {
        // Ends a looping call sound first; this busy job itself is not stored in
        // activeCallSoundJob.
        stopCallAudio()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val sampleRate = 44100
                val beepDurationMs = 350
                val pauseDurationMs = 350
                val beepSamples = sampleRate * beepDurationMs / 1000
                val segmentSamples = (beepDurationMs + pauseDurationMs) * sampleRate / 1000
                // Each segment is (350 + 350) × 44100 / 1000 = 30870 samples, of which 15435 are
                // tone; three segments make 92610 samples, 2100 ms.
                val numSamples = segmentSamples * 3

                // Only the tone half of each segment is written, so each pause stays at the
                // array's zero default.
                val samplesBuffer = ShortArray(numSamples)
                val freq1 = 480.0
                val freq2 = 620.0

                for (beep in 0 until 3) {
                    val offset = beep * segmentSamples
                    for (i in 0 until beepSamples) {
                        val t = i.toDouble() / sampleRate
                        // No envelope: each 480 Hz + 620 Hz burst starts and ends at full level,
                        // within ±1.0 before scaling by 0.8 (peak about 26213).
                        val value = 0.5 * sin(2.0 * PI * freq1 * t) + 0.5 * sin(2.0 * PI * freq2 * t)
                        val sampleVal = (value * Short.MAX_VALUE * 0.8).toInt().coerceIn(-32768, 32767)
                        samplesBuffer[offset + i] = sampleVal.toShort()
                    }
                }

                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(samplesBuffer, 0, samplesBuffer.size)
                track.play()
                // 2200 ms covers the 2100 ms buffer, including the last 350 ms pause, before stop.
                delay(2200)
                try {
                    track.stop()
                    track.release()
                } catch (_: Exception) {}
                return@launch
            } catch (e: Exception) {}

            try {
                // Fallback plays the system busy tone for 1500 ms; the 1600 ms delay lets it
                // finish before release.
                val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
                tg.startTone(ToneGenerator.TONE_SUP_BUSY, 1500)
                delay(1600)
                tg.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * Custom modern notification sound + haptic tap.
     * تأثير صوتي حديث للإشعارات مع نقرة اهتزازية.
     */
    fun playCustomNotificationSound(context: Context? = null) {
        // No stopCallAudio here, so this chime and tap can sound over a ringing call without
        // ending it.
        CoroutineScope(Dispatchers.Default).launch {
            if (context != null) {
                try {
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    }
                    // API 29 and up use the predefined click effect; older levels get a plain 25
                    // ms pulse.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vibrator != null) {
                        vibrator.vibrate(
                            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                        )
                    } else if (vibrator != null) {
                        // Older API levels: plain 25 ms pulse
                        vibrator.vibrate(25L)
                    }
                } catch (_: Exception) {}
            }

            try {
                val sampleRate = 44100
                val frequencies = doubleArrayOf(880.0, 1108.73, 1318.51) // A5, C#6, E6
                val noteDurationMs = 75
                val noteSamples = sampleRate * noteDurationMs / 1000
                // 44100 × 75 / 1000 = 3307 samples per note (3307.5 truncated); 3 × 3307 + 4410 =
                // 14331 samples, about 325 ms.
                val numSamples = noteSamples * frequencies.size + (sampleRate * 100 / 1000)

                val samplesBuffer = ShortArray(numSamples)
                for (idx in frequencies.indices) {
                    val freq = frequencies[idx]
                    val offset = idx * noteSamples
                    // The last note rings 3969 samples (90 ms) past its slot, 7276 samples in all,
                    // from 6614 to 13889, leaving 441 silent samples at the end.
                    val currentSamples = noteSamples + (if (idx == 2) (sampleRate * 90 / 1000) else 0)
                    for (i in 0 until currentSamples) {
                        val t = i.toDouble() / sampleRate
                        // prog is measured against noteSamples, so on the lengthened third note it
                        // goes past 1 to about 2.2, where exp(-3.6 × 2.2) ≈ 0.0004.
                        val prog = i.toDouble() / noteSamples
                        val env = exp(-prog * 3.6)
                        val value = sin(2.0 * PI * freq * t) * env
                        val sampleVal = (value * Short.MAX_VALUE * 0.85).toInt().coerceIn(-32768, 32767)
                        // With these lengths the index never passes 13889 < 14331, so the check
                        // only matters if durations change.
                        if (offset + i < samplesBuffer.size) {
                            // Samples are added to what is already there and clamped, so
                            // overlapping notes would mix; with the present offsets each slot is
                            // still zero when written.
                            samplesBuffer[offset + i] = (samplesBuffer[offset + i] + sampleVal).coerceIn(-32768, 32767).toShort()
                        }
                    }
                }

                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(samplesBuffer, 0, samplesBuffer.size)
                track.play()
                // At 300 ms (sample 13230) the third note's envelope is exp(-3.6 × 2.0) ≈ 0.0007,
                // so stopping then cuts only near-silence.
                delay(300)
                try {
                    track.stop()
                    track.release()
                } catch (_: Exception) { }
                return@launch
            } catch (_: Exception) {}

            try {
                // Fallback acknowledgement tone of 90 ms, released after 120 ms.
                val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
                tg.startTone(ToneGenerator.TONE_PROP_ACK, 90)
                delay(120)
                tg.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * Lightweight "Message sent" sound.
     * صوت نظيف وفوري يؤكد إرسال الرسالة.
     */
    fun playMessageSentSound(context: Context? = null) {
        // Also leaves any call sound running; haptic tap first, then a 60 ms sweep.
        CoroutineScope(Dispatchers.Default).launch {
            // 1. Physical Haptic feedback (very subtle crisp tap)
            if (context != null) {
                try {
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vibrator != null) {
                        vibrator.vibrate(
                            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                        )
                    } else if (vibrator != null) {
                        // Pulse for levels below API 29, where the predefined click effect is not
                        // used.
                        vibrator.vibrate(18L)
                    }
                } catch (_: Exception) {}
            }

            // 2. Self-contained PCM synthesized sweep "Pew Pew" whoosh (rises from 980Hz to 1750Hz)
            try {
                val sampleRate = 44100
                val durationMs = 60
                // 44100 × 60 / 1000 = 2646 samples.
                val numSamples = sampleRate * durationMs / 1000
                val samplesBuffer = ShortArray(numSamples)
                for (i in 0 until numSamples) {
                    val t = i.toDouble() / sampleRate
                    // prog runs from 0 to just under 1, so dynamicFreq runs from 980 to just under
                    // 1750.
                    val prog = i.toDouble() / numSamples
                    // Sweep frequency
                    val dynamicFreq = 980.0 + (prog * 770.0)
                    
                    // Envelope
                    val env = if (prog < 0.08) {
                        prog / 0.08 // Fast rise
                    } else {
                        // After the 8 % rise (about 211 samples, under 5 ms) the decay reaches
                        // exp(-5) ≈ 0.0067 by the last sample.
                        exp(-prog * 5.0) // Smooth decay
                    }
                    
                    val value = sin(2.0 * PI * dynamicFreq * t) * env
                    // Highest gain of these sounds: peak at most 32767 × 0.95 ≈ 31128.
                    val sampleVal = (value * Short.MAX_VALUE * 0.95).toInt().coerceIn(-32768, 32767)
                    samplesBuffer[i] = sampleVal.toShort()
                }

                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(samplesBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                audioTrack.write(samplesBuffer, 0, samplesBuffer.size)
                audioTrack.play()

                // 2646 × 1000 / 44100 = 60 ms of audio plus 40 ms margin, a 100 ms wait before
                // stop.
                delay((numSamples * 1000L / sampleRate) + 40L)
                try {
                    audioTrack.stop()
                    audioTrack.release()
                } catch (_: Exception) { }
                return@launch
            } catch (_: Exception) {}

            // 3. Fallback
            try {
                // Fallback 60 ms beep, released after 80 ms.
                val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 85)
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                delay(80)
                tg.release()
            } catch (_: Exception) {}
        }
    }

    /**
     * Message received sound — uses synthesized custom chime.
     */
    fun playMessageReceivedSound(context: Context? = null) {
        // Received messages reuse the three-note chime and the haptic tap of the notification
        // sound unchanged.
        playCustomNotificationSound(context)
    }
}
