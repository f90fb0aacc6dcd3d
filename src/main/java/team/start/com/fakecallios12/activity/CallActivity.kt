/*
 * A full-screen call screen that shows the caller's name, number and photo taken from
 * SessionManager. It loops the chosen sound and counts the elapsed call time. onCreate builds the
 * views and the player, starts the timer on myHandler, and begins loading an interstitial ad. The
 * ad is shown once it loads, or when the ad area is tapped. onDestroy removes the timer callback
 * and releases the player.
 */
package team.start.com.fakecallios12.activity

import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import team.start.com.fakecallios12.BaseActivity
import team.start.com.fakecallios12.R
import team.start.com.fakecallios12.utils.SessionManager

class CallActivity : BaseActivity(), View.OnClickListener {
    private lateinit var img_person: ImageView
    private lateinit var sharedPreferences: SharedPreferences
    private var mediaPlayer: MediaPlayer? = null
    var session: SessionManager? = null
    internal var index: Int = 0
    /**
     * The time shown, in milliseconds. Each timer tick adds 1000, and nothing resets it while the
     * activity is alive.
     */
    private var elapsedMillis: Int = 0
    private var myHandler: Handler? = Handler()
    internal var maxVolume = 50
    // Advances the call timer by one second, shows it as HH:MM:SS and reschedules itself.
    private val timerCount = object : Runnable {
        override fun run() {
            elapsedMillis += 1000
            // Example: after 3,725 ticks the value is 3,725,000, which gives day 0, hour 1, minute
            // 2 and second 5, shown as 01:02:05. Days are not displayed, so the hour field goes
            // back to 00 after 24 hours.
            val day = elapsedMillis / 1000 / 86400
            val hour = (elapsedMillis / 1000 - day * 86400) / 3600
            val minute = (elapsedMillis / 1000 - day * 86400 - hour * 3600) / 60
            val second = elapsedMillis / 1000 % 60
            val Hours = String.format("%02d", hour)
            val Minutes = String.format("%02d", minute)
            val Seconds = String.format("%02d", second)
            findViewById<TextView>(R.id.tv_time).text = "$Hours:$Minutes:$Seconds"
            // Posting itself again keeps the timer running. The chain stops only when onDestroy
            // removes this callback.
            myHandler!!.postDelayed(this, 1000L)
        }
    }
    lateinit var mInterstitialAd: InterstitialAd

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_off_hook)
        findViewById<Button>(R.id.btn_endcall).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.show_ad).setOnClickListener(this)
        mediaPlayer = MediaPlayer()
        session = SessionManager(this)
        findViewById<TextView>(R.id.tv_name).text = session!!.name
        findViewById<TextView>(R.id.tv_number).text = session!!.phone
        val options = RequestOptions()
            .centerCrop()
            .dontAnimate()
            .placeholder(R.drawable.phonex_ic_photo)
            .error(R.drawable.phonex_ic_photo)

        Glide.with(this)
            .load(Uri.parse(session!!.uri))
            .apply(options)
            .into(findViewById<ImageView>(R.id.img_person))

        try {
            // When isSoundList is set, sound is passed to setDataSource as a path or URI string.
            // Otherwise it names an asset file, which is read through its descriptor, offset and
            // length.
            if (session!!.isSoundList) {
                mediaPlayer!!.setDataSource(session!!.sound)
            } else {
                val descriptor = assets.openFd(session!!.sound)
                mediaPlayer!!.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length
                )
                descriptor.close()
            }

            mediaPlayer!!.prepare()
            // Looping repeats the sound until onDestroy releases the player. If any step fails,
            // the error is printed and the screen stays up without sound.
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The first tick runs one second after creation, so the first update shows 00:00:01.
        myHandler!!.postDelayed(timerCount, 1000L)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                showInterstitialAd()
            }
        }
    }

    override fun onClick(v: View?) {
        // Ending the call calls finish, which leads to onDestroy and stops both the sound and the
        // timer.
        when (v!!.id) {
            team.start.ios12.fakecall.R.id.btn_endcall -> finish()
            team.start.ios12.fakecall.R.id.show_ad -> showInterstitialAd()
        }
    }

    override fun onDestroy() {
        if (mediaPlayer != null) {
            // Setting the fields to null means the null checks skip cleanup that has already been
            // done.
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if (myHandler != null) {
            myHandler!!.removeCallbacks(timerCount)
            myHandler = null
        }
        super.onDestroy()
    }

    fun showInterstitialAd() {
        // Does nothing while the ad is still loading or has not loaded, so tapping the ad area
        // early has no effect.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

}
