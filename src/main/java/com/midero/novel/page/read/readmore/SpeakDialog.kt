package com.midero.novel.page.read.readmore

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.cache.AppPrefs

/**
 * Read-aloud controls shown while the reader speaks: speed and voice (saved in AppPrefs, which
 * SpeechManager reads), a stop timer, pause and stop. leftMinutes is the running timer, -1 for none.
 */
class SpeakDialog(context: Activity, private val leftMinutes: Int) : Dialog(context) {

    interface Listener {
        fun onTimerSelected(minute: Int)

        fun onStopClicked()

        fun onPauseClicked()

        fun onSettingsChanged()

        fun onDialogClosed()
    }

    private var listener: Listener? = null

    private val timerIds = intArrayOf(R.id.tv_timer_none, R.id.tv_timer_15, R.id.tv_timer_30,
            R.id.tv_timer_60, R.id.tv_timer_90)
    private val timerMinutes = intArrayOf(0, 15, 30, 60, 90)

    fun setListener(l: Listener?) {
        listener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_speak_e)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        setOnDismissListener { listener?.onDialogClosed() }

        val speedBar = findViewById<SeekBar>(R.id.sb_speak_speed)
        speedBar.max = 9
        speedBar.progress = AppPrefs.getBdSpeakSpeed()
        speedBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Applied once the finger lifts, so one drag restarts the page once.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                AppPrefs.setBdSpeakSpeed(seekBar.progress)
                listener?.onSettingsChanged()
            }
        })

        val voiceGroup = findViewById<RadioGroup>(R.id.rg_speak_voice)
        voiceGroup.check(if ("1" == AppPrefs.getBdSpeakVoiceName()) R.id.rb_voice_male else R.id.rb_voice_female)
        voiceGroup.setOnCheckedChangeListener { _, checkedId ->
            AppPrefs.setBdSpeakVoiceName(if (checkedId == R.id.rb_voice_male) "1" else "0")
            listener?.onSettingsChanged()
        }

        val leftTv = findViewById<TextView>(R.id.tv_timer_left)
        if (leftMinutes > 0) {
            leftTv.text = "${leftMinutes}分钟后停止朗读"
            leftTv.visibility = View.VISIBLE
        } else {
            leftTv.visibility = View.GONE
        }
        for (i in timerIds.indices) {
            val timerTv = findViewById<TextView>(timerIds[i])
            timerTv.isSelected = i == 0 && leftMinutes <= 0
            timerTv.setOnClickListener {
                for (id in timerIds) {
                    findViewById<TextView>(id).isSelected = id == timerIds[i]
                }
                listener?.onTimerSelected(timerMinutes[i])
                if (timerMinutes[i] > 0) {
                    leftTv.text = "${timerMinutes[i]}分钟后停止朗读"
                    leftTv.visibility = View.VISIBLE
                } else {
                    leftTv.visibility = View.GONE
                }
            }
        }

        findViewById<View>(R.id.tv_speak_pause).setOnClickListener {
            listener?.onPauseClicked()
            dismiss()
        }
        findViewById<View>(R.id.tv_speak_stop).setOnClickListener {
            listener?.onStopClicked()
            dismiss()
        }
    }
}
