/*
 * Keeps the fake caller's settings in one private SharedPreferences file: name, phone, vibration
 * flag, sound, sound-list flag and an image URI string. Each value is a property whose setter
 * writes straight to the file. Its getter returns a fixed default until a value is stored.
 */
package team.start.com.fakecallios12.utils

import android.content.Context
import android.content.SharedPreferences

class SessionManager (context: Context) {
    var PRIVATE_MODE = Context.MODE_PRIVATE
    val PREFERENCES = "preferences"
    var mContext: Context?=null

    val KEY_NAME = "name"
    val KEY_PHONE = "phone"
    var KEY_VIBRATE = "vibrate"
    val KEY_COUNT_ROW="countRow"
    val KEY_URI="uriImage"
    val KEY_SOUND="sound"
    val KEY_IS_SOUND_LIST="isSoundList"

    var mSharedPreferences: SharedPreferences? = null
    var mEditor: SharedPreferences.Editor? = null

init {
    mContext = context
    // The context is stored before this line uses it.
    mSharedPreferences = mContext!!.getSharedPreferences(PREFERENCES, PRIVATE_MODE)
    // One editor is shared by every setter. Each setter calls commit, which writes synchronously.
    mEditor = mSharedPreferences!!.edit()
}
    var name: String
    set(name) {
        mEditor!!.putString(KEY_NAME, name)
        mEditor!!.commit()
    }

    get() {
        // This default is returned until a name has been set.
        return mSharedPreferences!!.getString(KEY_NAME, "Jamie Doe")
    }

    var phone: String
    set(phone) {
        mEditor!!.putString(KEY_PHONE, phone)
        mEditor!!.commit()
    }

    get() {
        // This default is returned until a phone number has been set.
        return mSharedPreferences!!.getString(KEY_PHONE, "+1 239 876 5")
    }

    var vibrate: Boolean
    set(vibrate) {
        mEditor!!.putBoolean(KEY_VIBRATE,vibrate)
        mEditor!!.commit()
    }

    get() {
        // Vibration stays off until it is enabled.
        return mSharedPreferences!!.getBoolean(KEY_VIBRATE,false)
    }

    var sound: String
    set(uri) {
        mEditor!!.putString(KEY_SOUND,uri)
        mEditor!!.commit()
    }

    get() {
        // This default is returned until a sound has been stored.
        return mSharedPreferences!!.getString(KEY_SOUND,"call_answer.mp3")
    }
    var isSoundList: Boolean
    set(isSound) {
        mEditor!!.putBoolean(KEY_IS_SOUND_LIST,isSound)
        mEditor!!.commit()
    }

    get() {
        // Stays false until it is set.
        return mSharedPreferences!!.getBoolean(KEY_IS_SOUND_LIST,false)
    }


    var uri: String
    set(uri) {
        mEditor!!.putString(KEY_URI,uri)
        mEditor!!.commit()
    }

    get() {
        // The string "nothing" is returned until an image URI has been stored.
        return mSharedPreferences!!.getString(KEY_URI,"nothing")
    }



}
