/*
 * Opens the incoming-call screen each time the service is started and binds to no client. It
 * returns START_NOT_STICKY, so the system won't restart it after killing it.
 */
package team.start.com.fakecallios12.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import team.start.com.fakecallios12.activity.IncommingActivity

class AlarmService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val inComIntent = Intent(applicationContext, IncommingActivity::class.java)
        // Required when starting an activity from a non-activity context, which has no task of its
        // own.
        inComIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(inComIntent)
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
            stopSelf()
        }
        super.onDestroy()
    }

}
