/*
 * Finds the activity that handles the launcher intent for the app's package and builds it through
 * to resumed. It then walks the view tree depth first and prints each shown TextView's text, or
 * its hint when the text is empty.
 */
package team.start.com.fakecallios12

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: opens the manifest's launcher activity as the host does and prints the texts its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first match is used; the index throws if no activity handles the launcher intent.
        val name = app.packageManager.queryIntentActivities(launcher, 0)[0].activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // When the text is empty and the hint is null, the method returns without printing.
        if (view is TextView && view.isShown) println(view.text.ifEmpty { view.hint ?: return })
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
