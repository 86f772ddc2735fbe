/*
 * Plays a video named by the launching intent's "path" extra, first downloading it to a local file
 * when no copy exists yet, then handing that local file to a SurfaceVideoView. The activity
 * registers itself as the view's prepared, play-state, error, info and completion listener, so
 * those player callbacks all come back here. onPrepared starts playback and hides the spinner,
 * buffering events pause and restart the view, and completion reopens it. onPause and onResume
 * share mNeedResume so that only a video that was playing when the screen was left is restarted,
 * and onDestroy releases the view.
 */
package com.torsalix.publicfamily.ui

import android.annotation.TargetApi
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.custom.SurfaceVideoView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.quanelia.klib.extension.kDisplay
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import java.io.File

class VideoPlayActivity : BaseActivity(), MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, SurfaceVideoView.PlayStateListener {

    /**
     * Set only by onPause when the view was playing, and cleared by onResume before restarting it,
     * so a video the user paused stays paused after returning.
     */
    var mNeedResume: Boolean = false
    var mVideoView: SurfaceVideoView? = null
    var mLoading: View? = null
    var mPlayerStatus: View? = null
    var mPath: String? = null

    override fun onResume() {
        super.onResume()
        if (mVideoView != null && mNeedResume) {
            mNeedResume = false
            // isReleased decides between reopening the view and calling start on the existing
            // player.
            if (mVideoView!!.isReleased())
                mVideoView!!.reOpen()
            else
                mVideoView!!.start()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mVideoView != null) {
            if (mVideoView!!.isPlaying()) {
                mNeedResume = true
                mVideoView!!.pause()
            }
        }
    }

    override fun afterCreate() {}

    fun initViews() {
        relativeLayout {
            backgroundColor = Color.BLACK
            textView("返回") {
                textColor = Color.WHITE
                textSize = 15f
                onClick {
                    finish()
                }
            }.lparams {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                margin = dip(15)
            }
            // Tapping the view toggles between pause and start. The 300dp height set in lparams
            // below is replaced in initialize.
            mVideoView = ankoView({ SurfaceVideoView(it) }, 0) {
                setSaveEnabled(true)
                fitsSystemWindows = true
                onClick {
                    if (isPlaying())
                        mVideoView!!.pause()
                    else
                        mVideoView!!.start()
                }
                setOnPreparedListener(this@VideoPlayActivity)
                setOnPlayStateListener(this@VideoPlayActivity)
                setOnErrorListener(this@VideoPlayActivity)
                setOnInfoListener(this@VideoPlayActivity)
                setOnCompletionListener(this@VideoPlayActivity)
            }.lparams(matchParent, dip(300)) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }

            // Both the play image and the progress bar are centered over the video.
            // onPlayStateChanged shows the image only while not playing, and the bar is hidden
            // once a local file is ready or playback is prepared.
            mPlayerStatus = imageView(R.mipmap.play_big).lparams {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            mLoading = progressBar().lparams {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // Keeps the screen on while this activity is in front, since watching a video involves no
        // touches.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initViews()
        mPath = intent.getStringExtra("path")
        // A missing or empty "path" extra closes the screen before any download or playback
        // starts.
        if (TextUtils.isEmpty(mPath)) {
            finish();return
        }
        // Makes the view as tall as the screen is wide, for example 1080 px on a 1080-pixel-wide
        // display.
        mVideoView!!.layoutParams.height = kDisplay.widthPixels
        // local copy of the video; downloaded first if it is not there yet
        val dest = AppConfig.getDownloadDir() + ToastHelper.fileNameOf(mPath)
        // An existing local copy is played at once, with no download.
        if (File(dest).exists()) {
            mLoading?.visibility = View.GONE
            mVideoView!!.setVideoPath(dest)
        } else {
            // The safe calls in completed matter because onDestroy nulls mVideoView, so a download
            // that finishes after the screen is gone does nothing.
            val task = PublicFamilyUtils.createDownloadTask(this, mPath.toString(), dest, object : FileDownloadListener() {
                override fun completed(task: BaseDownloadTask?) {
                    mLoading?.visibility = View.GONE
                    mVideoView?.setVideoPath(dest)
                }

                // Without the file there is nothing to play: the user is told and the screen
                // closes, as on a player error.
                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                    ToastHelper.show(this@VideoPlayActivity, "视频加载失败")
                    finish()
                }

                override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }

                override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }

                override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                }

                override fun warn(task: BaseDownloadTask?) {

                }
            })
            task.start()
        }
    }

    /**
     * Releases the player before super, and nulls the field so later download callbacks skip it.
     */
    override fun onDestroy() {
        if (mVideoView != null) {
            mVideoView!!.release()
            mVideoView = null
        }
        super.onDestroy()
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        // Matches the player's volume to the system volume before playback starts.
        mVideoView!!.setVolume(SurfaceVideoView.getSystemVolume(this))
        mVideoView!!.start()
        mLoading!!.visibility = View.GONE
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume keys go to the view and then on to super, so the event is not consumed
                // here.
                mVideoView!!.dispatchKeyEvent(this, event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPlayStateChanged(isPlaying: Boolean) {
        mPlayerStatus!!.visibility = if (isPlaying) View.GONE else View.VISIBLE
    }

    /**
     * Returning false marks the error as unhandled, which under MediaPlayer's contract also leads
     * to a completion callback. The isFinishing check in onCompletion then stops the reopen after
     * finish().
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        finish()
        return false
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        // Skips reopening once the activity is closing, for example after onError.
        if (!isFinishing)
            mVideoView!!.reOpen()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onInfo(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            // Clears the view's background once video frames start rendering. The API 16 check
            // chooses between the background property and the older backgroundDrawable setter.
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mVideoView!!.background = null
                else
                    mVideoView!!.backgroundDrawable = null
            }
            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> {
            }
            // Playback is paused while the player buffers and restarted when buffering ends. Both
            // steps are skipped once finishing.
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                if (!isFinishing) {
                    mVideoView!!.pause()
                }
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                if (!isFinishing)
                    mVideoView!!.start()
            }
        }
        // Returns false for every info code, so none is marked as handled here.
        return false
    }

}
