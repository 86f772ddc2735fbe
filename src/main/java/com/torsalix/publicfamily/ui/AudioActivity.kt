/*
 * Adds voice recording to an activity on top of AudioRecorder. startRecording builds a timestamped
 * .amr path, starts the recorder and launches a worker thread. Every 200 ms the thread adds 0.2 to
 * recodeTime and samples voiceValue while RECODE_STATE says recording. stopRecording flips the
 * state, which ends that loop, then deletes recordings shorter than MIN_TIME. RECODE_STATE lives
 * in the companion, so every instance and the worker thread share it.
 */
package com.torsalix.publicfamily.ui

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.util.AudioRecorder
import com.torsalix.publicfamily.util.ToastHelper
import com.quanelia.klib.colligate.StringUtils
import java.io.File
import java.io.IOException

/*
 * 录音功能
 */
open class AudioActivity : BaseActivity(){


    var recorder: AudioRecorder? = null

    var recodeTime = 0.0f // 录音的时间

    var voiceValue = 0.0 // 麦克风获取的音量大小

    var runnable: Runnable = object : Runnable {
        // Handler() binds to the looper of the thread that builds this activity. handleMessage
        // stops the recorder only for message 0 while recording is in progress.
        var handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0 && RECODE_STATE == RECORD_ING) {
                    RECODE_STATE = RECODE_ED
                    recorder!!.stop()
                    voiceValue = 0.0
                }
            }
        }

        override fun run() {
            recodeTime = 0f
            // The loop runs on the worker thread until another call changes RECODE_STATE. Time is
            // counted only in whole 200 ms ticks, so stopping after about 0.9 s leaves recodeTime
            // near 0.8.
            while (RECODE_STATE == RECORD_ING) {
                try {
                    Thread.sleep(200)
                    recodeTime += 0.2f
                    // The state can change during the sleep, so it is checked again before the
                    // volume is read.
                    if (RECODE_STATE == RECORD_ING) {
                        voiceValue = recorder!!.getVolume()
                        handler.sendEmptyMessage(1)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    var timeMarkThread: Thread? = null

    var path: String? = null

    override fun initialize(savedInstanceState: Bundle?) {

    }

    override fun afterCreate() {
    }

    /**
     * Returns the new file path, or null if path creation or recorder start fails. While a
     * recording is already running, it returns the current path without restarting.
     */
    fun startRecording(): String? {
        if (RECODE_STATE != RECORD_ING) {
            try {
                path = createRecordPath()
            } catch (e: IOException) {
                ToastHelper.show(this, "该功能需要SD卡的支持！")
                path = null
                return path
            }

            if (recorder == null) {
                recorder = AudioRecorder(path)
            } else {
                recorder!!.setPath(path)
            }
            // The state is set before start() so that the timer thread's loop runs. Each failure
            // branch resets it to RECODE_ED.
            RECODE_STATE = RECORD_ING
            try {
                recorder!!.start()
                startTimeMark()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                ToastHelper.show(this, "录制初始化失败！")
                RECODE_STATE = RECODE_ED
                path = null
                return path
            } catch (e: IOException) {
                ToastHelper.show(this, "录制初始化失败！")
                RECODE_STATE = RECODE_ED
                path = null
                return path
            }
        }
        return path
    }

    fun stopRecording() {
        if (RECODE_STATE == RECORD_ING) {
            RECODE_STATE = RECODE_ED
            try {
                recorder!!.stop()
                voiceValue = 0.0
            } catch (e: Exception) {
                // stop() fails when no audio came in yet, so the recording counts as too short.
                recodeTime = 0f
            }

            // A recording under MIN_TIME, for example 0.6 s against 1, has its file deleted. path
            // is cleared only if the file existed.
            if (recodeTime < MIN_TIME) {
                ToastHelper.show(this, "录制时间太短")
                val file = File(path!!)
                if (file.exists()) {
                    file.delete()
                    path = null
                    recodeTime = 0f
                }
            }
        }
    }

    fun startTimeMark() {
        timeMarkThread = Thread(runnable)
        timeMarkThread?.start()
    }

    // 获取一个录音路径
    @Throws(IOException::class)
    fun createRecordPath(): String {
        // The result is plain concatenation, for example recordDir() followed by
        // 1700000000000.amr.
        return AppConfig.recordDir() + System.currentTimeMillis() + ".amr"
    }


    protected fun deleteRecording() {
        if (!StringUtils.isEmpty(path)) {
            var file = File(path!!)
            if (file.exists()) {
                if (file.delete()) {
                    // path becomes empty only when the delete succeeds; otherwise it still names
                    // the file.
                    path = ""
                }
            }
        }
    }

    protected fun releaseRecorder() {
        if (recorder != null) {
            recorder!!.release()
        }
    }

    protected fun isFileExists(p: String): Boolean {
        if (StringUtils.isEmpty(p)) {
            return false
        }

        var file = File(p)
        return file.exists()
    }

    protected fun startPlayback(path: String, listener: MediaPlayer.OnCompletionListener) {
        // Playback needs a recorder left by an earlier startRecording; without one, this does
        // nothing.
        if (recorder != null && !StringUtils.isEmpty(path)) {
            recorder!!.setPath(path)
            recorder!!.play(path, listener)
        }
    }

    companion object {

        var MIN_TIME = 1 // 最小录音时间
        var MAX_TIME = 59 // 最大录音时间

        var RECORD_ING = 1 // 正在录音
        var RECODE_ED = 2 // 录制完成
        /**
         * The state starts at 0, which is neither RECORD_ING nor RECODE_ED, so stopRecording does
         * nothing before the first start.
         */
        var RECODE_STATE = 0 // 录音的状态
    }


}
