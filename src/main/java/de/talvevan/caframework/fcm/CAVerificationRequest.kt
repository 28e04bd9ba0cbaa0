/*
 * Builds a verification request to the given server that POSTs the payload as JSON and expects a
 * CAVerificationResponse.
 */
package de.talvevan.caframework.fcm

import com.google.gson.Gson
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest

class CAVerificationRequest(server: String, customData: CAVerificationPayload) : CARequest(server, CAVerificationResponse::class.java, customData) {

    init {
        setMethod("POST", Gson().toJson(customData))
    }
}
