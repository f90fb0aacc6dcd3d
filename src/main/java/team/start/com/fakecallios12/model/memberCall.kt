/*
 * Serializable holder for one fake call's settings: the caller's name and number, photo, voice and
 * ringtone strings, an int phone value, a Calendar time, and flags.
 */
package team.start.com.fakecallios12.model

import java.io.Serializable
import java.util.Calendar

class memberCall : Serializable {
    var name: String? = null
    var number: String? = null
    internal var photo: String? = null
    internal var voice: String? = null
    internal var phone: Int = 0
    internal var ringtone: String? = null
    internal var pri_number: Boolean = false
    internal var calendar: Calendar? = null
    internal var vibrate: Boolean = false
}
