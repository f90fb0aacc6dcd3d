/*
 * Runs the settings screen for a fake incoming call: the user types a caller name and number,
 * picks an avatar, toggles vibration, opens a sound recorder and schedules the call 15 seconds to
 * 10 minutes ahead. Each choice is written to a SessionManager. A delay button calls settupTime.
 * It copies the text boxes into the session, turns the delay into a wall-clock Calendar through
 * setAlarm, and hands that to SettingAlarm for a one-shot AlarmManager broadcast. It also starts a
 * Handler countdown on screen. The gallery and recording paths first request runtime permissions
 * through TedPermission and carry on only in the granted callback.
 */
package team.start.com.fakecallios12.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.start.team.xephinh.lib.image.CompressImage

import java.io.File
import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_main.*

import team.start.com.fakecallios12.BaseActivity
import team.start.com.fakecallios12.R
import team.start.com.fakecallios12.lib.image.TedBottomPicker
import team.start.com.fakecallios12.lib.soundrecord.activities.RecordActivity
import team.start.com.fakecallios12.service.AlarmBroadcast
import team.start.com.fakecallios12.utils.Constant
import team.start.com.fakecallios12.utils.SessionManager

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate and used by SettingAlarm, so no alarm can be scheduled before onCreate
     * has run.
     */
    lateinit var alarmManager: AlarmManager

    /**
     * Loaded once in onCreate; showInterstitialAd only shows it after loading has finished, so an
     * early tap shows nothing.
     */
    lateinit var mInterstitialAd: InterstitialAd

    /**
     * Last gallery pick, null until the first one; it is passed back to the picker through
     * setSelectedUri so the picker receives the previous selection.
     */
    var selectedUri: Uri? = null

    /**
     * Built in onCreate and applied with !! by the dialog and by reset, so those paths rely on
     * onCreate having run first.
     */
    var options: RequestOptions? = null

    /**
     * One shared countdown: settupTime replaces runnable on each call, and onDestroy removes
     * whatever is still posted.
     */
    private var handler: Handler? = Handler()
    private var runnable: Runnable? = null

    var session: SessionManager? = null             // use to store data in smart phone

    /**
     * settupTime overwrites both values in milliseconds before any countdown runs, so the initial
     * 60 is never read by the countdown.
     */
    private var timeStart = 60
    private var currentTime = timeStart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A window feature must be requested before setContentView adds content, otherwise Android
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_main)

        // Created before the Glide call below, which reads session!!.uri to draw the saved avatar.
        session = SessionManager(this)
        alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        bt_call_40s.setOnClickListener(this)
        bt_call_15s.setOnClickListener(this)
        bt_call_10m.setOnClickListener(this)
        bt_call_2m.setOnClickListener(this)
        bt_more_app.setOnClickListener(this)
        avatar.setOnClickListener(this)
        ll_vibrate.setOnClickListener(this)

        bt_sound.setOnClickListener(this)

        bt_reset.setOnClickListener(this)

        // The preview first copies the current text boxes into the session, so the stored name and
        // number match what is on screen when the call screen opens.
        preview.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("MissingPermission")
            override fun onClick(v: View?) {
                getInfomation()
                startActivity(Intent(this@MainActivity, IncommingActivity::class.java))
            }
        })

        // The placeholder shows while an image loads, and the same drawable replaces any stored
        // URI that fails to load.
        options = RequestOptions().centerCrop().dontAnimate()
            .placeholder(R.drawable.phonex_ic_photo).error(R.drawable.phonex_ic_photo)
        Glide.with(this@MainActivity).load(Uri.parse(session!!.uri)).apply(options!!)
            .into(findViewById<ImageView>(team.start.ios12.fakecall.R.id.avatar))

        mInterstitialAd = InterstitialAd(this);
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        mInterstitialAd.loadAd(AdRequest.Builder().build());

        val adView = findViewById<AdView>(R.id.adview)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Toggles the stored flag and sets the label to the new state; for example, stored false
     * becomes true and the label reads On.
     */
    private fun setupVibrate() {
        if (!session!!.vibrate) {
            tv_bool_vibrate.setText(R.string.strOn)
            session!!.vibrate = true
        } else {
            tv_bool_vibrate.setText(R.string.strOff)
            session!!.vibrate = false
        }
    }

    /**
     * The dialog ignores taps outside it, so it closes only through one of its two buttons, and
     * each button dismisses it itself.
     */
    fun showDialogChooseImage() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_choose_image, null)
        dialogBuilder.setView(dialogView)
        val alert = dialogBuilder.create()
        alert.setCanceledOnTouchOutside(false)

        val ladybugButton = dialogView.findViewById<Button>(R.id.bt_ladybug)!!
        ladybugButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stores the literal value ladybug as the avatar URI and redraws through the same
                // options, so any load failure falls back to the placeholder drawable.
                session!!.uri = "ladybug"
                Glide.with(this@MainActivity).load(Uri.parse(session!!.uri)).apply(options!!)
                    .into(findViewById<ImageView>(team.start.ios12.fakecall.R.id.avatar))
                showToast("You selected image ladybug!!")
                alert.dismiss()
            }
        })

        val galleryButton = dialogView.findViewById<Button>(R.id.bt_gallery)!!
        galleryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showImage()
                alert.dismiss()
            }
        })

        alert.show()
    }

    /**
     * Schedules the fake call and shows a countdown. The delay is added to the current time, so a
     * call of (2, 0) at 09:58:30 targets 10:00:30.
     */
    @SuppressLint("MissingPermission")
    fun settupTime(minute: Int, second: Int) {
        // Set the alarm here.
        var calenda = Calendar.getInstance()
        calenda.add(Calendar.MINUTE, minute)
        calenda.add(Calendar.SECOND, second)

        setAlarm(calenda)   // setup Calendar

        getInfomation()

        // Drops the previous countdown's pending callback so two runnables never decrement the
        // shared currentTime together.
        if (handler != null) handler?.removeCallbacks(runnable)

        // For (0, 40) this gives 40000 ms; timeStart keeps that value so the countdown can restore
        // it when it reaches zero.
        currentTime = (minute * 60 * 1000) + (second * 1000)
        timeStart = currentTime
        runnable = object : Runnable {
            override fun run() {
                // The first run shows 40 and each later run subtracts 1000 ms. After 40 reposts it
                // shows 0 and stops. The exact zero test works because every delay is a whole
                // number of seconds.
                tv_coutdown.text = (currentTime / 1000).toString()
                if (currentTime == 0) {
                    currentTime = timeStart
                    handler!!.removeCallbacks(runnable)
                } else {            // currentTime != 0
                    currentTime -= 1000
                    handler!!.postDelayed(runnable, 1000)
                }
            }
        }
        handler!!.post(runnable)
    }

    /**
     * Copies the name and phone text boxes into the session so screens launched afterwards see
     * what the user typed.
     */
    fun getInfomation() {
        if (et_name.text.toString() != null) session!!.name = et_name.text.toString()
        if (et_phone.text.toString() != null) session!!.phone = et_phone.text.toString()
    }

    // Calendar is your current time and alarm time, The method is to set the alarm
    fun setAlarm(calenda: Calendar) {
        // Only the time-of-day fields of calenda are copied onto today's date, with milliseconds
        // zeroed. If that moment is not after now, one day is added. For example, at 23:59:30 a
        // 40-second delay gives 00:00:10, which lands earlier today, so the day is pushed forward
        // to tomorrow.
        var currentTime = Calendar.getInstance()

        var setAlarm = currentTime.clone() as Calendar
        setAlarm.set(Calendar.HOUR_OF_DAY, calenda.get(Calendar.HOUR_OF_DAY))
        setAlarm.set(Calendar.MINUTE, calenda.get(Calendar.MINUTE))
        setAlarm.set(Calendar.SECOND, calenda.get(Calendar.SECOND))
        setAlarm.set(Calendar.MILLISECOND, 0)

        if (setAlarm.compareTo(currentTime) <= 0) {
            // Today Set time passed, count to tomorrow
            setAlarm.add(Calendar.DATE, 1)
        }

        SettingAlarm(setAlarm)
    }

    /**
     * Repeats daily from targetCal and launches IncommingActivity directly, with the Calendar
     * attached under Constant.OBJ_INDEX; INTERVAL_DAY with setInexactRepeating lets the system
     * shift each firing.
     */
    fun setAlarmStart(targetCal: Calendar) {
        val intent = Intent(this, IncommingActivity::class.java);
        intent.putExtra(Constant.OBJ_INDEX, targetCal)

        val pendingIntent = PendingIntent.getActivity(this, 1, intent, 0);
        val alarmStart = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmStart.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            targetCal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
        showToast("Settup Success")
    }

    /**
     * Request code 99 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this
     * broadcast before a new one is built. RTC_WAKEUP treats the time as wall-clock time and wakes
     * the device.
     */
    private var pending_intent: PendingIntent? = null
    private fun SettingAlarm(targetCal: Calendar) {
        Log.d("MainActivity", System.currentTimeMillis().toString() + ", gio: " + targetCal.timeInMillis)

        val myIntent = Intent(this, AlarmBroadcast::class.java)
        pending_intent = PendingIntent.getBroadcast(this, 99, myIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.timeInMillis, pending_intent)

        showToast("Settup Success")
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and opens the picker only once it is granted; the bottom
     * sheet peeks at half the screen height.
     */
    fun showImage() {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {

                val bottomSheetDialogFragment = TedBottomPicker.Builder(this@MainActivity)
                    .setOnImageSelectedListener(object : TedBottomPicker.OnImageSelectedListener {
                        override fun onImageSelected(uri: Uri) {
                            Log.d("selected ted: ", "uri: " + uri)
                            Log.d("selected path: ", "uri.getPath(): " + uri.getPath())

                            selectedUri = uri
                            val file =
                                CompressImage.compressImage(
                                    this@MainActivity,
                                    File(getRealFilePath(this@MainActivity, selectedUri!!))
                                )

                            session!!.uri = Uri.fromFile(file).toString()
                            Glide.with(this@MainActivity).load(file).thumbnail(1f)
                                .into(findViewById<ImageView>(team.start.ios12.fakecall.R.id.avatar))
                        }
                    })
                    .setPeekHeight(resources.displayMetrics.heightPixels / 2)
                    .setSelectedUri(selectedUri)
                    .create()

                bottomSheetDialogFragment.show(supportFragmentManager)
            }

            override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
                showToast("Permission Denied\n" + deniedPermissions.toString())
            }
        }
        TedPermission.with(this)
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .check()
    }

    fun getRealFilePath(context: Context, uri: Uri): String? {
        val scheme = uri.scheme
        var data: String? = null
        if (scheme == null)
            data = uri.path
        else if (ContentResolver.SCHEME_FILE == scheme) {
            data = uri.path
        } else if (ContentResolver.SCHEME_CONTENT == scheme) {
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.ImageColumns.DATA),
                null,
                null,
                null
            )
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    if (index > -1) {
                        data = cursor.getString(index)
                    }
                }
                cursor.close()
            }
        }
        return data
    }

    /**
     * The four delay buttons differ only in delay (40 s, 15 s, 10 min, 2 min), and each shows the
     * interstitial after scheduling.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            team.start.ios12.fakecall.R.id.bt_call_40s -> {
                settupTime(0, 40)
                showInterstitialAd()
            }

            team.start.ios12.fakecall.R.id.bt_call_15s -> {
                settupTime(0, 15)
                showInterstitialAd()
            }

            team.start.ios12.fakecall.R.id.bt_call_10m -> {
                settupTime(10, 0)
                showInterstitialAd()
            }

            team.start.ios12.fakecall.R.id.bt_call_2m -> {
                settupTime(2, 0)
                showInterstitialAd()
            }

            team.start.ios12.fakecall.R.id.bt_more_app -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://search?q=pub:Sample+Developer")
                startActivity(i)
            }

            team.start.ios12.fakecall.R.id.avatar -> {
                showDialogChooseImage()
                showInterstitialAd()
            }

            team.start.ios12.fakecall.R.id.ll_vibrate -> {
                setupVibrate()
            }

            team.start.ios12.fakecall.R.id.bt_sound -> {
                permissionRecord()
            }

            team.start.ios12.fakecall.R.id.bt_reset -> {
                reset()
            }
        }
    }

    /**
     * The record screen opens only when both RECORD_AUDIO and READ_EXTERNAL_STORAGE are granted;
     * on denial this listener does nothing beyond TedPermission's own denied message.
     */
    fun permissionRecord() {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                startActivity(Intent(this@MainActivity, RecordActivity::class.java))
            }

            override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
            }
        }
        TedPermission.with(this)
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .check()
    }

    /**
     * Writes the default values into the session first, then refreshes the text boxes and the
     * avatar from the session, so the screen shows exactly what was stored.
     */
    fun reset() {
        session!!.sound = "call_answer.mp3"
        session!!.isSoundList = false
        session!!.name = "Enter Name"
        session!!.phone = "+203 443 990"
        session!!.uri = "ladybug"
        session!!.vibrate = false

        et_name.setText(Editable.Factory.getInstance().newEditable(session!!.name))
        et_phone.setText(Editable.Factory.getInstance().newEditable(session!!.phone))
        Glide.with(this@MainActivity).load(Uri.parse(session!!.uri)).apply(options!!)
            .into(findViewById<ImageView>(team.start.ios12.fakecall.R.id.avatar))
        setupVibrate()

        showToast("Reset success!!")
    }

    /**
     * Removes any pending countdown tick so the runnable stops posting itself after the activity
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (handler != null) handler?.removeCallbacks(runnable)
    }

    /**
     * If the interstitial has not finished loading, the call is skipped silently rather than
     * waiting for it.
     */
    fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
