package com.torsalix.publicfamily.custom

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * Plays one video file with a MediaPlayer drawn on this view's surface. The player is released
 * when the surface goes away; [reOpen] (or [start] on a released player) prepares it again once a
 * surface exists, and the prepared listener decides whether to start.
 */
class SurfaceVideoView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    interface PlayStateListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    private var player: MediaPlayer? = null
    private var path: String? = null
    private var prepared = false
    private var openWhenReady = false
    private var hasSurface = false
    private var volume = 1f
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var errorListener: MediaPlayer.OnErrorListener? = null
    private var infoListener: MediaPlayer.OnInfoListener? = null
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var playStateListener: PlayStateListener? = null

    init {
        holder.addCallback(this)
    }

    fun setOnPreparedListener(l: MediaPlayer.OnPreparedListener) { preparedListener = l }
    fun setOnErrorListener(l: MediaPlayer.OnErrorListener) { errorListener = l }
    fun setOnInfoListener(l: MediaPlayer.OnInfoListener) { infoListener = l }
    fun setOnCompletionListener(l: MediaPlayer.OnCompletionListener) { completionListener = l }
    fun setOnPlayStateListener(l: PlayStateListener) { playStateListener = l }

    fun setVideoPath(path: String) {
        this.path = path
        reOpen()
    }

    /**
     * Prepares the current file from the start; waits for the surface if there is none yet.
     */
    fun reOpen() {
        val p = path ?: return
        if (!hasSurface) {
            openWhenReady = true
            return
        }
        openWhenReady = false
        release()
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            prepared = true
            it.setVolume(volume, volume)
            preparedListener?.onPrepared(it)
        }
        mp.setOnErrorListener(errorListener)
        mp.setOnInfoListener(infoListener)
        mp.setOnCompletionListener {
            playStateListener?.onPlayStateChanged(false)
            completionListener?.onCompletion(it)
        }
        mp.setDisplay(holder)
        try {
            mp.setDataSource(p)
            mp.prepareAsync()
        } catch (e: IOException) {
            errorListener?.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    fun start() {
        val mp = player ?: return reOpen()
        if (prepared) {
            mp.start()
            playStateListener?.onPlayStateChanged(true)
        }
    }

    fun pause() {
        if (isPlaying()) player!!.pause()
        playStateListener?.onPlayStateChanged(false)
    }

    fun isPlaying(): Boolean = prepared && player?.isPlaying == true

    fun isReleased(): Boolean = player == null

    fun release() {
        player?.release()
        player = null
        prepared = false
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        if (prepared) player?.setVolume(volume, volume)
    }

    /**
     * Volume keys: once the system volume has changed (key up), the player follows it.
     */
    fun dispatchKeyEvent(context: Context, event: KeyEvent) {
        if (event.action == KeyEvent.ACTION_UP) setVolume(getSystemVolume(context))
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        hasSurface = true
        if (openWhenReady) reOpen()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // No surface to draw on: the caller reopens the video (isReleased/reOpen) when it resumes.
        hasSurface = false
        release()
        playStateListener?.onPlayStateChanged(false)
    }

    companion object {
        /** Music stream volume as a 0..1 fraction of its maximum. */
        fun getSystemVolume(context: Context): Float {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        }
    }
}
