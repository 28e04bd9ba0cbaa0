package de.talvevan.caframework.userInput

import android.content.Context
import android.content.Intent
import de.talvevan.caframework.OnCAUserInputResultListener
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Instances of CAUserInputWrapperImpl send 'userfeedbackrequested' broadcasts and can receive
 * responses using the 'returnResponse' method.
 */
class CAUserInputWrapperImpl
    : CAUserInputWrapper
{
    companion object {
        const val BROADCAST_ACTION = "userfeedbackrequested"
        /**
         * Shared by all instances, so ids differ across wrappers; starting at Int.MIN_VALUE, it
         * wraps only after 2^32 requests.
         */
        private var mRequestCounter = Int.MIN_VALUE

        /** The wrapper of the process, shared by the framework and the app layer's listener. */
        val shared = CAUserInputWrapperImpl()
    }

    // Created on the first request that has a result listener; null means nothing is pending.
    private var mUserInputRequests: MutableList<UserInputRequest>? = null

    /**
     * The attribute is not null essentially, but the initialization process of the object may be
     * completed before a listener gets present.
     */
    override var userInputListener: CAUserInputListener? = null

    /**
     * Broadcast a request to the BroadCastReceiver defined in the application.
     */
    @Synchronized fun requestUserInput(context: Context, requestTypeId: Int, data: Serializable?,
                                       resultListener: OnCAUserInputResultListener?) {
        Timber.d("requestUserInput(): requestTypeId[%d]", requestTypeId)

        /* Each request gets the next request id. */
        val requestId = mRequestCounter++

        /* Remember the request so that its response can be routed to the listener */
        if (resultListener != null) {
            // Requests without a listener are broadcast but never tracked, so their responses are
            // ignored.
            val r = UserInputRequest(requestTypeId, requestId, resultListener)
            if (mUserInputRequests == null)
                mUserInputRequests = ArrayList()

            mUserInputRequests?.add(r)
        }

        /*
         * Build broadcast intent and pass the information to the framework client / caller.
         */
        handleRequest(context, requestTypeId, requestId, data)
    }

    override fun requestUserInput(inputType: CAUserInputType, result: ((Any) -> Unit)?) {
        val listener = userInputListener
        if (listener != null) {
            // wait for the listener's answer on the main thread and pass it on to the callback
            if (result != null) {
                // A fresh scope per call, so nothing cancels it; the callback runs on the main
                // thread.
                CoroutineScope(Dispatchers.Main).launch {
                    result(askForResult(inputType))
                }
            } else {
                listener.onUserInputRequested(inputType, null)
            }
        } else {
            Timber.e("listener: null")
        }
    }

    private suspend fun askForResult(inputType: CAUserInputType): Any {
        return suspendCancellableCoroutine { continuation ->
            val listener = userInputListener
            if (listener != null) {
                listener.onUserInputRequested(inputType) {
                    // The listener must answer at most once; resuming twice throws.
                    if (!continuation.isCancelled) {
                        continuation.resumeWith(Result.success(it))
                    }
                }
            } else {
                // Cancelling ends the launched coroutine quietly, so [result] is never called
                // without a listener.
                continuation.cancel()
                Timber.e("listener: null")
            }
        }
    }

    private fun handleRequest(context: Context, requestTypeId: Int, requestId: Int, data: Serializable?) {

        // Action is "<packageName>.userfeedbackrequested", so the app's receiver must filter on
        // its own package.
        val s = String.format("%s.%s", context.packageName, BROADCAST_ACTION)

        /*
         * Build broadcast intent and pass the information to the framework client / caller.
         */
        val intent = Intent(s)
        // The receiver passes requestId back to returnResponse to route the answer.
        intent.putExtra("requestTypeId", requestTypeId)
        intent.putExtra("requestId", requestId)
        intent.putExtra("requestData", data)
        context.sendBroadcast(intent)
    }

    /**
     * Handle the received user feedback data, i.e. hand over to the CAFramework.
     */
    @Synchronized private fun handleResponse(requestId: Int, data: Serializable?) {
        // Unknown or already answered ids fall through without effect.
        if (mUserInputRequests != null) {
            val iterator = mUserInputRequests!!.iterator()

            /* Monitor request-result and execute listeners. */
            while (iterator.hasNext()) {
                val r = iterator.next()
                if (r.requestId == requestId) {
                    // Removed before notifying, so each listener fires once; iterator removal
                    // keeps the loop valid.
                    iterator.remove()
                    r.notifyResult(data)
                }
            }
        }
    }

    /**
     * Method to reply a request from the app layer.
     *
     * @param requestId   Id of the corresponding request
     * @param data       Response data
     */
    override fun returnResponse(requestId: Int, data: Serializable?) {
        handleResponse(requestId, data)
    }

    /**
     * Pending user input request which is answered through [returnResponse].
     */
    class UserInputRequest(
        /** RequestType tells the receiver which broadcast stands behind the request. */
        private val requestTypeId: Int,
        /** Each request receives an unique request ID to match the response to it. */
        val requestId: Int,
        /** A reference to a result listener which will receive the result. Needs to be implemented
         * in the app-layer.*/
        private val resultListener: OnCAUserInputResultListener) {

        /**
         * This method forwards the result to listeners.
         */
        fun notifyResult(data: Serializable?) {
            resultListener.onCAUserInputResultReady(requestTypeId, data)
        }
    }
}
