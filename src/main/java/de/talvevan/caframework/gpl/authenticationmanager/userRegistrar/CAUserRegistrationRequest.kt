/*
 * Prepares a JSON POST to the given server whose replies are parsed as CAUserRegistrationResponse.
 */
package de.talvevan.caframework.gpl.authenticationmanager.userRegistrar

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest

/** Request used to register a new user. */
class CAUserRegistrationRequest(customData: Any, server: String) : CARequest(server, CAUserRegistrationResponse::class.java, customData) {
	init {
		addHeader("Content-Type", "application/json")
		// A customData that is not a String makes this cast throw.
		setMethod("POST", customData as String)
	}
}
