/*
 * Robolectric tests for the incoming-call and in-call screens, run against a session that has the
 * caller's name and number set before each test. Every MediaPlayer the screens create is collected
 * in players, and each data source gets default media info. The tests check what each screen
 * shows, the state of the sound's player, vibration, the wake lock and the keyguard. They also
 * check the timed close and the call timer by advancing the main looper's clock.
 */
package team.start.com.fakecallios12

import android.app.KeyguardManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import team.start.com.fakecallios12.activity.CallActivity
import team.start.com.fakecallios12.activity.IncommingActivity
import team.start.com.fakecallios12.utils.SessionManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = SessionManager(app)
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun sounds() {
        // Default media info for any data source lets the screens open whatever sound the session
        // names.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Each screen built in a test adds its player here, so one screen's player is
        // players.single() and two screens give indices 0 and 1.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        session.name = "Ann Lee"
        session.phone = "+44 1234"
    }

    private fun incoming() = Robolectric.buildActivity(IncommingActivity::class.java).setup().get()

    /**
     * Reports whether the keyguard is enabled; the incoming screen is expected to turn it off
     * while it shows and back on when it is destroyed.
     */
    private fun keyguardOn() = shadowOf(app.getSystemService(KeyguardManager::class.java).newKeyguardLock("test")).isEnabled

    private fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Test
    fun incomingScreenShowsTheCallerRingsAndVibratesWhenOn() {
        session.vibrate = true
        val controller = Robolectric.buildActivity(IncommingActivity::class.java).setup()
        val screen = controller.get()
        assertFalse(keyguardOn())
        // While the screen shows, it holds a wake lock; the end of the test checks that destroy()
        // releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("Ann Lee", screen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("+44 1234", screen.findViewById<TextView>(R.id.tv_number).text.toString())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        assertTrue(vibrating())
        // Back does not close the ringing screen, but the screen finishes by itself within 60
        // seconds of looper time.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertFalse(vibrating())
        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(keyguardOn())
    }

    @Test
    fun incomingScreenDoesNotVibrateWhenOff() {
        session.vibrate = false
        incoming()
        assertFalse(vibrating())
    }

    @Test
    fun acceptOpensTheCallAndDeclineCloses() {
        val accepted = incoming()
        accepted.findViewById<View>(R.id.img_accept).performClick()
        assertTrue(accepted.isFinishing)
        // Accept stops the ring (STOPPED, not yet released) and opens CallActivity; decline also
        // stops it but opens nothing.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players[0]).state)
        assertEquals(CallActivity::class.java.name, shadowOf(accepted).nextStartedActivity.component!!.className)

        val declined = incoming()
        declined.findViewById<View>(R.id.img_decline).performClick()
        assertTrue(declined.isFinishing)
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players[1]).state)
        assertEquals(null, shadowOf(declined).nextStartedActivity)
    }

    @Test
    fun callScreenShowsTheCallerLoopsTheSoundAndCountsTime() {
        val call = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        assertEquals("Ann Lee", call.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("+44 1234", call.findViewById<TextView>(R.id.tv_number).text.toString())
        assertTrue(players.single().isLooping)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        // Each second of looper time moves the timer label on by one: after 1 s it reads 00:00:01,
        // after 2 s it reads 00:00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:00:01", call.findViewById<TextView>(R.id.tv_time).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:00:02", call.findViewById<TextView>(R.id.tv_time).text.toString())
        call.findViewById<View>(R.id.btn_endcall).performClick()
        assertTrue(call.isFinishing)
    }
}
