/*
 * Records microphone audio as AAC in MPEG-4 files under filesDir/records and lists the files by
 * name. The record button toggles on whether a recorder exists: with none it starts a new clip,
 * and with one it stops and releases it. Stopping, or tapping a row, stores the clip's path as the
 * session sound and sets isSoundList.
 */
package team.start.com.fakecallios12.lib.soundrecord.activities

import android.media.MediaRecorder
import android.os.Bundle
import android.widget.ArrayAdapter

import java.io.File

import kotlinx.android.synthetic.main.activity_record.*

import team.start.com.fakecallios12.BaseActivity
import team.start.com.fakecallios12.R
import team.start.com.fakecallios12.utils.SessionManager

/**
 * Records the microphone into the app's own "records" folder. The clip just stopped, or one tapped
 * in the list, becomes the sound that the in-call screen plays.
 */
class RecordActivity : BaseActivity() {
    var session: SessionManager? = null
    private var recorder: MediaRecorder? = null
    private var clip: File? = null
    private lateinit var folder: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        session = SessionManager(this)
        folder = File(filesDir, "records")
        folder.mkdirs()

        bt_record.setOnClickListener {
            if (recorder == null) startRecording() else stopRecording()
        }
        // The tapped position matches clips() because showClips() lists the same folder in the
        // same name order.
        lv_record.setOnItemClickListener { _, _, position, _ -> useSound(clips()[position]) }
        showClips()
    }

    private fun clips(): List<File> {
        return folder.listFiles()!!.sortedBy { it.name }
    }

    private fun showClips() {
        lv_record.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, clips().map { it.name })
    }

    private fun startRecording() {
        // The name carries the start time in milliseconds, so names of equal length sort oldest
        // first.
        clip = File(folder, "record_" + System.currentTimeMillis() + ".m4a")
        recorder = MediaRecorder()
        // MediaRecorder needs the source, then the format, then the encoder and output file, then
        // prepare() before start(); it throws if these come out of order.
        recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder!!.setOutputFile(clip!!.path)
        recorder!!.prepare()
        recorder!!.start()
        bt_record.setText(R.string.stop)
    }

    private fun stopRecording() {
        recorder!!.stop()
        recorder!!.release()
        // With the recorder back at null, the next tap goes to startRecording().
        recorder = null
        bt_record.setText(R.string.record)
        useSound(clip!!)
        showClips()
    }

    private fun useSound(file: File) {
        session!!.sound = file.path
        session!!.isSoundList = true
        showToast("Call voice: " + file.name)
    }
}
