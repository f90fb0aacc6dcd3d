/*
 * Loads typefaces from the app's assets by file name, looking in a shared table first.
 */
package team.start.com.fakecallios12.utils

import android.content.Context
import android.graphics.Typeface
import java.util.Hashtable

class FontCache {

    companion object {
        var fontCache = Hashtable<String, Typeface>()

        fun getTypeface(name: String, context: Context): Typeface? {
            // A name already in the table skips the asset load.
            var typeface: Typeface? = fontCache[name]
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.assets, name)
                } catch (e: Exception) {
                    // Any load failure, such as a missing asset, yields null rather than an
                    // exception.
                    return null
                }
            }

            return typeface
        }
    }
}
