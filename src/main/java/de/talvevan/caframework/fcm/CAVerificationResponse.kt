/*
 * Response type for the push verification request; it keeps no parsed result and only logs the
 * body.
 */
package de.talvevan.caframework.fcm

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.utils.Utils
import java.io.InputStream
import okhttp3.Headers
import timber.log.Timber

class CAVerificationResponse : CAResponse {

    companion object {
        private const val TAG = "CAVerificationResponse"
    }

    /**
     * The three constructors pass straight to CAResponse's forms: one for a failed call carrying
     * an exception, one with a body stream, and one without a stream.
     */
    constructor(request: CARequest?, exception: Exception?, customData: Any?) : super(request, exception, customData)
    constructor(request: CARequest?, responseCode: Int?, reasonPhrase: String?, headers: Headers?, inputStream: InputStream?, customData: Any?) : super (request, responseCode, reasonPhrase, headers, inputStream, customData)
    constructor(request: CARequest?, responseCode: Int?, reasonPhrase: String?, headers: Headers?, customData: Any?) : super (request, responseCode, reasonPhrase, headers, customData)

    /**
     * The whole stream is read into a string by Utils.streamToString just for a debug log; a null
     * stream is skipped.
     */
    override fun handleStream(inputStream: InputStream?) {
        inputStream?.let {
            Timber.d("response: %s", Utils.streamToString(it))
        }
    }
}
