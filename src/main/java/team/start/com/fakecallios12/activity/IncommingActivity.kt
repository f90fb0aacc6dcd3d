/*
 * Shows a full-screen fake incoming call with the name, number and photo stored in SessionManager.
 * It wakes and unlocks the screen, plays a ringtone bundled in the assets, and vibrates if that
 * setting is on. Accept opens CallActivity and Decline just closes the screen; both stop the
 * ringtone and show an interstitial ad if one has loaded. If neither is pressed, the one-minute
 * timer closes the screen. onDestroy releases the timer, vibrator, player, wake lock and keyguard
 * lock that onCreate set up.
 */
package team.start.com.fakecallios12.activity

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.os.Vibrator
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_incomming.*

import team.start.com.fakecallios12.BaseActivity
import team.start.com.fakecallios12.R
import team.start.com.fakecallios12.utils.SessionManager

class IncommingActivity : BaseActivity(), View.OnClickListener {
    var vibrator: Vibrator? = null
    var session: SessionManager? = null
    lateinit var mInterstitialAd :InterstitialAd
    private var countDownTimer: CountDownTimer? = null
    private var mPowerManager: PowerManager? = null
    private var mWakeLock: PowerManager.WakeLock? = null
    private var lock: KeyguardManager.KeyguardLock? = null
    internal var mediaPlayer: MediaPlayer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_incomming)
        session = SessionManager(this)



        // session is assigned just above, so these !! calls cannot fail.
        tv_name.setText(session!!.name)
        tv_number.setText(session!!.phone)
        // If the stored photo URI cannot be loaded, the same default drawable is shown as both
        // placeholder and error image.
        val options = RequestOptions()
            .centerCrop()
            .dontAnimate()
            .placeholder(R.drawable.phonex_ic_photo)
            .error(R.drawable.phonex_ic_photo)
        Glide.with(this)
            .load(Uri.parse(session!!.uri))
            .apply(options)
            .into(im_incomming)
        // Disables the keyguard and takes a wake lock that wakes the device, so the screen shows
        // even when locked; onDestroy gives both back.
        turnOnScreen()
        layout_deline.startAnimation(AnimationUtils.loadAnimation(this, R.anim.move))
        layout_accept.startAnimation(AnimationUtils.loadAnimation(this, R.anim.move2))
        if (session!!.vibrate) {
            vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // 600000 ms is ten minutes, far longer than the 60 s timer, so in practice the
            // vibration stops when onDestroy cancels it.
            vibrator!!.vibrate(600000)
        }
        // This must run before the click listeners are set, because onClick calls mediaPlayer!!
        // and relies on the player already existing.
        playRingTone()
        // Closes the incoming call screen after one minute without an answer
        countDownTimer = object : CountDownTimer(
            60000,
            1000
         ) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                finish()
            }
        }
                .start()
        img_accept!!.setOnClickListener(this)
        img_decline!!.setOnClickListener(this)

        // The ad loads in the background, and showInterstitialAd shows nothing unless loading has
        // finished by the time a button is pressed.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun turnOnScreen() {
        val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        lock = manager.newKeyguardLock("keyguard")
        lock!!.disableKeyguard()

        mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = mPowerManager!!.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag")
        // The lock is acquired with no timeout and is held until onDestroy releases it.
        mWakeLock!!.acquire()

    }

    override fun onClick(v: View?) {
        // finish() only schedules destruction, so mediaPlayer is not yet released when stop() runs
        // after it.
        when (v!!.id) {
            R.id.img_accept -> {
                val intent = Intent(this, CallActivity::class.java)
                startActivity(intent)
                finish()
                mediaPlayer!!.stop()
                showInterstitialAd()
            }
            R.id.img_decline -> {
                finish()
                mediaPlayer!!.stop()
                showInterstitialAd()
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending onFinish from calling finish() on an activity that is already
        // destroyed.
        countDownTimer!!.cancel()
        // vibrator stays null unless the session vibrate setting was on.
        if (vibrator != null) {
            vibrator!!.cancel()
        }
        mediaPlayer?.release()
        mWakeLock?.release()
        lock?.reenableKeyguard()
        finish()
    }

    fun playRingTone() {
        mediaPlayer = MediaPlayer()
        val afd = assets.openFd("ringtone.mp3")
        mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        // prepare() is synchronous, so start() runs only once the file is ready to play.
        mediaPlayer!!.prepare()
        mediaPlayer!!.start()
    }

    /**
     * The empty body swallows the back press, so only the buttons or the timeout can end the call
     * screen.
     */
    override fun onBackPressed() {}

    fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }
}
