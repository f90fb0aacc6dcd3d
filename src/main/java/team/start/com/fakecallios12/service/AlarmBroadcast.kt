package team.start.com.fakecallios12.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm that MainActivity sets and starts AlarmService, which opens the incoming call
 * screen.
 */
class AlarmBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        context.startService(Intent(context, AlarmService::class.java))
    }
}
