/*
 * Robolectric tests that drive MainActivity through its buttons and check what each one writes to
 * the session, which screen or service it starts, and what it shows. JUnit builds a new test
 * instance for each test, so each test gets a freshly built activity. tap() runs queued
 * main-looper work after each click so that posted results can be read at once. The alarm test
 * follows the alarm through AlarmService to the incoming screen. The gallery test serves the
 * images list through a content provider, and the permission tests answer TedPermissionActivity's
 * request by hand.
 */
package team.start.com.fakecallios12

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import team.start.com.fakecallios12.activity.CallActivity
import team.start.com.fakecallios12.activity.IncommingActivity
import team.start.com.fakecallios12.activity.MainActivity
import team.start.com.fakecallios12.lib.image.TedBottomPicker
import team.start.com.fakecallios12.lib.soundrecord.activities.RecordActivity
import team.start.com.fakecallios12.service.AlarmService
import team.start.com.fakecallios12.utils.SessionManager
import com.gun0912.tedpermission.TedPermissionActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = SessionManager(app)
    /**
     * setup() takes the activity through create, start and resume, so its views can be clicked at
     * once.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        // Idling runs what the click posted to the main thread, such as a finished ad load, before
        // the test reads the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun type(name: String, phone: String) {
        main.findViewById<TextView>(R.id.et_name).text = name
        main.findViewById<TextView>(R.id.et_phone).text = phone
    }

    /**
     * Clicks a button in the dialog shown last, then runs the work it posted.
     */
    private fun dialogButton(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes one entry off Robolectric's queue of started activities, so a second call
     * returns the next start.
     */
    private fun nextActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun previewSavesTheDetailsAndOpensTheIncomingScreen() {
        type("Ann Lee", "+44 1234")
        tap(R.id.preview)
        assertEquals("Ann Lee", session.name)
        assertEquals("+44 1234", session.phone)
        assertEquals(IncommingActivity::class.java.name, nextActivity().component!!.className)
    }

    /**
     * The 15 s tap must leave one RTC_WAKEUP alarm 14000 to 15000 ms ahead; the range allows for
     * time passing between the tap and the check.
     */
    @Test
    fun callButtonSchedulesOneAlarmThatOpensTheIncomingScreen() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        type("Bob", "555")
        tap(R.id.bt_call_15s)
        assertEquals("Settup Success", ShadowToast.getTextOfLatestToast())
        // InterstitialAd.show() logs under this tag, so a non-empty log means an ad was shown
        // after the load that the tap posted had finished.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isNotEmpty())
        val first = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, first.type)
        assertTrue(first.triggerAtTime - System.currentTimeMillis() in 14000..15000)

        tap(R.id.bt_call_2m)
        // The 2-minute tap replaces the first alarm instead of adding one; single() fails if two
        // are left.
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 119000..120000)

        // Firing the PendingIntent leads to a start of AlarmService. Robolectric only records that
        // start, so the service is then built and run by hand.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val service = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, service.component!!.className)
        Robolectric.buildService(AlarmService::class.java, service).create().startCommand(0, 1)
        val incoming = nextActivity()
        // The service starts the screen from a non-activity context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(incoming.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // This test sets no media info in a @Before, so it is set here before the incoming screen
        // opens its sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val screen = Robolectric.buildActivity(IncommingActivity::class.java, incoming).setup().get()
        assertEquals("Bob", screen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("555", screen.findViewById<TextView>(R.id.tv_number).text.toString())
    }

    /**
     * The label starts at 15 and loses one per second of looper time. It reaches 0 after 15 s and
     * stays at 0 after 5 s more.
     */
    @Test
    fun countdownShowsTheSecondsLeftAndStopsAtZero() {
        tap(R.id.bt_call_15s)
        assertEquals("15", text(R.id.tv_coutdown))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("14", text(R.id.tv_coutdown))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals("0", text(R.id.tv_coutdown))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("0", text(R.id.tv_coutdown))
    }

    @Test
    fun vibrateTapFlipsTheSettingAndLabel() {
        // With a fresh session the first tap turns vibration on, so the setting starts off.
        tap(R.id.ll_vibrate)
        assertTrue(session.vibrate)
        assertEquals("On", text(R.id.tv_bool_vibrate))
        tap(R.id.ll_vibrate)
        assertFalse(session.vibrate)
        assertEquals("Off", text(R.id.tv_bool_vibrate))
    }

    @Test
    fun resetRestoresTheDefaults() {
        session.sound = "/records/a.m4a"
        session.isSoundList = true
        session.uri = "file:///photo.jpg"
        type("Ann", "1")
        tap(R.id.bt_reset)
        assertEquals("call_answer.mp3", session.sound)
        assertFalse(session.isSoundList)
        assertEquals("ladybug", session.uri)
        assertTrue(session.vibrate)
        assertEquals("Enter Name", text(R.id.et_name))
        assertEquals("+203 443 990", text(R.id.et_phone))
        assertEquals("On", text(R.id.tv_bool_vibrate))
        assertEquals("Reset success!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moreAppsOpensTheMarket() {
        tap(R.id.bt_more_app)
        val intent = nextActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://search?q=pub:Sample+Developer", intent.dataString)
    }

    @Test
    fun ladybugIsChosenInThePhotoDialog() {
        session.uri = "file:///photo.jpg"
        tap(R.id.avatar)
        dialogButton(R.id.bt_ladybug)
        assertEquals("ladybug", session.uri)
        assertEquals("You selected image ladybug!!", ShadowToast.getTextOfLatestToast())
    }

    /** The device's gallery, which the host provides: the images' paths, newest first. */
    class Gallery : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { images.forEach { addRow(arrayOf(it.path)) } }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Opens the photo dialog, chooses the gallery option and returns the grid of the one
     * TedBottomPicker attached; single() fails if a dismissed picker were still there.
     */
    private fun openPicker(): GridView {
        tap(R.id.avatar)
        dialogButton(R.id.bt_gallery)
        val picker = main.supportFragmentManager.fragments.filterIsInstance<TedBottomPicker>().single()
        return picker.view as GridView
    }

    @Test
    fun galleryImageIsShrunkSavedAndMarkedNextTime() {
        // new.jpg is listed first, as the newest image. It is 3000 by 2000, so it needs shrinking.
        images = listOf(image("new.jpg", 3000, 2000), image("old.jpg", 40, 30))
        // The "media" authority is the one MediaStore's image URIs use, so the picker's query
        // reaches Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        // With the permission granted, TedPermission calls the listener directly and the picker
        // opens without TedPermissionActivity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val grid = openPicker()
        assertEquals(2, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val copy = File(Uri.parse(session.uri).path!!)
        assertTrue(session.uri.startsWith("file://") && copy.parent == app.filesDir.path)
        // CompressImage doubles its sample size while the longest side divided by it exceeds 1024:
        // 3000 gives 3000, 1500, then 750, so the copy is 750 wide and smaller than the original.
        assertTrue(copy.length() in 1 until images[0].length())
        assertEquals(750, ImageIO.read(copy).width)

        // When the picker reopens, row 0, the original new.jpg and not the copy in filesDir, must
        // have the blue frame, while row 1 stays transparent.
        val again = openPicker()
        // Passing null as convertView builds a fresh cell, so the colour read is exactly what
        // getView set.
        val marked = { i: Int -> (again.adapter.getView(i, null, again).background as ColorDrawable).color }
        assertEquals(Color.BLUE, marked(0))
        assertEquals(Color.TRANSPARENT, marked(1))
    }

    private fun image(name: String, width: Int, height: Int): File {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Every pixel's colour depends on both its x and its y, so the picture is not one flat
        // colour.
        for (x in 0 until width) for (y in 0 until height) picture.setRGB(x, y, x * 7919 xor y * 104729)
        return File(app.cacheDir, name).also { ImageIO.write(picture, "jpg", it) }
    }

    /**
     * The sound button asks for RECORD_AUDIO and READ_EXTERNAL_STORAGE in that order and opens
     * RecordActivity once both are granted; the gallery option asks for WRITE_EXTERNAL_STORAGE.
     */
    @Test
    fun permissionsAreAskedAndTheAnswerIsFollowed() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        tap(R.id.bt_sound)
        // Nothing is granted yet, so check() starts TedPermissionActivity; building it from that
        // intent makes its request.
        val asking = Robolectric.buildActivity(TedPermissionActivity::class.java, nextActivity()).setup().get()
        val asked = shadowOf(asking).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE), asked.toList())
        asking.onRequestPermissionsResult(1, asked, intArrayOf(granted, granted))
        assertEquals(RecordActivity::class.java.name, nextActivity().component!!.className)

        tap(R.id.avatar)
        dialogButton(R.id.bt_gallery)
        val refusing = Robolectric.buildActivity(TedPermissionActivity::class.java, nextActivity()).setup().get()
        refusing.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(denied))
        // onResult shows the denied-message toast first and then calls the listener, so the latest
        // toast is the listener's message naming the denied permission.
        assertEquals("Permission Denied\n[android.permission.WRITE_EXTERNAL_STORAGE]", ShadowToast.getTextOfLatestToast())
    }

    private fun recordScreen(): RecordActivity {
        // With both permissions granted, the sound button opens RecordActivity without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(R.id.bt_sound)
        return Robolectric.buildActivity(RecordActivity::class.java, nextActivity()).setup().get()
    }

    @Test
    fun recordedClipBecomesTheCallVoice() {
        val record = recordScreen()
        // The first click starts a recording and the second stops it, which makes that clip the
        // call sound.
        record.findViewById<Button>(R.id.bt_record).performClick()
        record.findViewById<Button>(R.id.bt_record).performClick()
        assertTrue(session.isSoundList)
        assertEquals(File(app.filesDir, "records"), File(session.sound).parentFile)

        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player that CallActivity creates, so its data source can be
        // compared with the session sound.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        Robolectric.buildActivity(CallActivity::class.java).setup()
        assertEquals(DataSource.toDataSource(session.sound), player!!.dataSource)
    }

    @Test
    fun earlierClipIsPickedFromTheList() {
        // The clip is written before the record screen lists the folder, so it appears as row 0.
        val clip = File(app.filesDir, "records/record_1.m4a")
        clip.parentFile!!.mkdirs()
        clip.writeText("clip")
        val list = recordScreen().findViewById<ListView>(R.id.lv_record)
        list.performItemClick(null, 0, 0)
        assertEquals(clip.path, session.sound)
        assertTrue(session.isSoundList)
    }

    companion object {
        /**
         * The test sets this list and Gallery reads it.
         */
        var images = listOf<File>()
    }
}
