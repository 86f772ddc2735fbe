/*
 * Holds at most one MediaRecorder and one MediaPlayer, each built fresh for a recording or a
 * playback and then released and set to null. start records to the current path, and stop or
 * release ends it. getVolume polls the recorder while one runs and returns 0 when none does.
 */
package com.torsalix.publicfamily.util

import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.IOException

/**
 * Records AMR (narrow band) from the microphone into path, and plays a recording back.
 */
class AudioRecorder(private var path: String?) {

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null

    fun setPath(path: String?) {
        this.path = path
    }

    @Throws(IOException::class, IllegalStateException::class)
    fun start() {
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(path)
            prepare()
            start()
        }
    }

    fun stop() {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
    }

    /** Loudness since the last call, in dB (20·log10 of the peak amplitude); 0 when silent. */
    fun getVolume(): Double {
        val amplitude = recorder?.maxAmplitude ?: 0
        // A peak of 1000 gives 20 × 3 = 60 dB, and a peak of 1 also gives 0.
        return if (amplitude > 1) 20 * Math.log10(amplitude.toDouble()) else 0.0
    }

    fun release() {
        recorder?.release()
        recorder = null
        player?.release()
        player = null
    }

    fun play(path: String, listener: MediaPlayer.OnCompletionListener) {
        // Frees the earlier player first.
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(path)
            setOnCompletionListener(listener)
            prepare()
            start()
        }
    }
}
