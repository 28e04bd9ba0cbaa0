/*
 * Turns a registration reply body into a user ID and OTP secret. The base response class hands the
 * stream to handleStream, which reads it fully, parses it as a JSON object and sets
 * registrationResult only when both fields are present as strings.
 */
package de.talvevan.caframework.gpl.authenticationmanager.userRegistrar

import com.google.gson.Gson

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.utils.Utils

import java.io.InputStream

import okhttp3.Headers

import timber.log.Timber

class CAUserRegistrationResponse : CAResponse {
    /**
     * Stays null when there is no stream, or when either field is missing or is not a string.
     */
    internal var registrationResult: CARegistrationResult? = null

    constructor(request: CARequest?, exception: Exception?, customData: Any?) : super(request, exception, customData)
    constructor(request: CARequest?, responseCode: Int?, reasonPhrase: String?, headers: Headers?, inputStream: InputStream?, customData: Any?) : super(request, responseCode, reasonPhrase, headers, inputStream, customData)
    constructor(request: CARequest?, responseCode: Int?, reasonPhrase: String?, headers: Headers?, customData: Any?) : super(request, responseCode, reasonPhrase, headers, customData)

    override fun handleStream(inputStream: InputStream?) {
        if (inputStream != null) {
            val json = Utils.streamToString(inputStream)
            Timber.d("Stream: ${json.length} characters")
            val jsonObj = Gson().fromJson(json, MutableMap::class.java)
            // The safe cast yields null for a non-string value, so a body like {"userId": 42}
            // leaves registrationResult unset.
            val userId = jsonObj["userId"] as? String
            val otpSecret = jsonObj["otpSecret"] as? String
            if (userId != null && otpSecret != null) {
                registrationResult = CARegistrationResult(userId, otpSecret)
            }
        }
    }

    data class CARegistrationResult(val userId: String, val otpSecret: String)
}
