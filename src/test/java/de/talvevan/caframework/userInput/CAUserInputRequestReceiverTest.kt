package de.talvevan.caframework.userInput

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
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
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class CAUserInputRequestReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The app's receiver of the framework's requests, as an app registers it. */
    private val licenceErrors = mutableListOf<Serializable?>()
    private val receiver = object : CAUserInputRequestReceiver() {
        override fun onMgrInvalidSflLicenseError(context: Context, requestId: Int, params: Serializable?) { licenceErrors.add(params) }
        override fun onCrowdUserAgreementForRecordingRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandPinEnterRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandPinCreationRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandPinChangeRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandUserKeyEnterRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandUserKeyChangeRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onCommandUserKeyInvalidInfoRequested(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onMgrPushSchedule(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onMgrPushMessage(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onMgrLocationProvidersDisabled(context: Context, requestId: Int, params: Serializable?) = Unit
        override fun onMgrSandBoxModeActive(context: Context, requestId: Int, params: Serializable?) = Unit
    }

    @Test
    fun unlicensedLibraryAttachingReachesTheReceiverAndTheCriticalMessageShowsIt() {
        ProcessStart.fresh()
        ProcessStart.publish()
        app.registerReceiver(receiver, IntentFilter("${app.packageName}.userfeedbackrequested"), Context.RECEIVER_NOT_EXPORTED)
        CAMotionClassifierImpl(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Serializable?>("CLASSIFIER"), licenceErrors)

        val shown = Robolectric.buildActivity(CACriticalMessageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val text = (shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals("No permission to use CLASSIFIER library", text.text.toString())
    }
}
