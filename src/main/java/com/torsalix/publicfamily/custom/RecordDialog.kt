/*
 * Counts on a Handler tied to the creating thread's looper. The dialog cannot be cancelled from
 * outside, so close is the only way out, and each close sends exactly one listener call. onStart
 * starts the tick. close stops it, dismisses the dialog, then reports.
 */
package com.torsalix.publicfamily.custom

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.ui.AudioActivity
import org.jetbrains.anko.dip

/**
 * Shown while a voice message records: counts the seconds and ends with 取消 ([Listener.onCancel])
 * or 完成 ([Listener.onFinish]); at AudioActivity.MAX_TIME seconds it finishes by itself.
 */
class RecordDialog(context: Context, private val listener: Listener) : Dialog(context) {

    interface Listener {
        fun onCancel()
        fun onFinish()
    }

    /**
     * Posts to the looper of the thread that built the dialog, so the text is updated there.
     */
    private val handler = Handler()
    private var seconds = 0
    private val timeView = TextView(context)
    private val tick = object : Runnable {
        override fun run() {
            timeView.text = "正在录音 ${seconds}″"
            // The post-increment compares the value just shown. With MAX_TIME 60, the tick shows 0
            // at once and then once a second, and the one showing 60 finishes the recording.
            if (seconds++ >= AudioActivity.MAX_TIME) close(true) else handler.postDelayed(this, 1000)
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps are ignored, so the recording ends only through a button or the
        // time limit.
        setCancelable(false)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(0, dip(20), 0, 0)
        }
        root.addView(ImageView(context).apply { setImageResource(R.mipmap.btn_voice) })
        root.addView(timeView.apply {
            textSize = 16f
            setTextColor(Color.BLACK)
            setPadding(0, dip(10), 0, dip(10))
        })
        val buttons = LinearLayout(context)
        fun addButton(label: String, finish: Boolean) = buttons.addView(TextView(context).apply {
            text = label
            textSize = 16f
            setTextColor(if (finish) Color.parseColor("#31c27c") else Color.GRAY)
            gravity = Gravity.CENTER
            setPadding(0, dip(12), 0, dip(12))
            // The 取消 and 完成 buttons share close, differing only in the flag.
            setOnClickListener { close(finish) }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addButton("取消", false)
        addButton("完成", true)
        root.addView(buttons, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root, ViewGroup.LayoutParams(context.dip(260), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onStart() {
        super.onStart()
        // Runs the first tick at once, so 0″ shows as soon as the dialog appears.
        tick.run()
    }

    private fun close(finish: Boolean) {
        // Removing the pending tick first keeps a late tick from calling close and the listener a
        // second time.
        handler.removeCallbacks(tick)
        dismiss()
        // Reported after dismiss, so the listener runs with the dialog already gone.
        if (finish) listener.onFinish() else listener.onCancel()
    }
}
