/*
 * Gives subclasses one reusable toast and one player for sound files stored in the app's assets.
 * Each toast overload gets its text and passes it to showToast(String, Int). That method reuses a
 * single Toast, so a new call replaces the text on screen. playBeep throws away any earlier player
 * before it loads a new asset. stopSound stops whatever is playing at the time.
 */
package team.start.com.fakecallios12

import android.media.MediaPlayer
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

open class BaseActivity : AppCompatActivity() {

    /**
     * Created on the first show and then kept. Later calls only change its text, so the length
     * given on the first call stays in effect.
     */
    private var mToast: Toast? = null
    var beepPlayer: MediaPlayer? = null
    fun showToast(strResId: Int) {
        val string: String = resources.getString(strResId)
        showToast(string, Toast.LENGTH_SHORT)
    }

    fun showToast(strResId: Int, length: Int) {
        val string: String = resources.getString(strResId)
        showToast(string, length)
    }

    fun showToast(str: String) {
        showToast(str, Toast.LENGTH_SHORT)
    }

    fun showToast(str: String, length: Int) {
        if (mToast == null) {
            mToast = Toast.makeText(this, str, length)
        } else {
            mToast!!.setText(str)
        }
        mToast!!.show()
    }

    fun playBeep(nameSound: String) {
        try {
            // Each call releases the previous player and starts from a new one, so only one beep
            // plays at a time.
            beepPlayer = if (beepPlayer != null) {
                beepPlayer!!.release()
                MediaPlayer()
            } else {
                MediaPlayer()
            }
            val descriptor = assets.openFd(nameSound)
            beepPlayer!!.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            descriptor.close()

            beepPlayer!!.prepare()
            beepPlayer!!.setVolume(1F, 1F)
            beepPlayer!!.start()
        } catch (e: Exception) {
            // Any failure, such as a missing asset, is only printed, so the activity carries on
            // with no sound.
            e.printStackTrace()
        }
    }

    fun stopSound() {
        try {
            if (beepPlayer != null) {
                if (beepPlayer!!.isPlaying) {
                    beepPlayer!!.stop()
                    beepPlayer!!.release()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
