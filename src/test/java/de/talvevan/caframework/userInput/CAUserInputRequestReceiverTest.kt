/*
 * Checks that creating a classifier without a licence makes the app's receiver start the critical
 * message activity, and that this activity shows the expected text.
 */
package de.talvevan.caframework.userInput

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CACriticalMessageActivity
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifierImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CAUserInputRequestReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun unlicensedLibraryAttachingShowsTheCriticalMessageThroughTheAppsReceiver() {
        // MainActivity's start registers the app's receiver
        Bridge()
        ProcessStart.publish()
        CAMotionClassifierImpl(app)
        // Idling the main looper runs the queued work, so the activity start is recorded before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = Robolectric.buildActivity(CACriticalMessageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // This assumes the content view's first child is a ViewGroup whose own first child is the
        // TextView; a different layout breaks this cast chain.
        val text = (shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals("No permission to use CLASSIFIER library", text.text.toString())
    }
}
