package de.talvevan.caframework.userInput

import java.io.Serializable

/**
 * Contract for a thin wrapper through which user input is requested from the application layer
 * and responses are handed back to the requester.
 */
interface CAUserInputWrapper {

    /**
     * Listener to which info requests are forwarded.
     * */
    var userInputListener: CAUserInputListener?

    /**
     * Request user input of the given type from the [userInputListener].
     */
    fun requestUserInput(inputType: CAUserInputType, result: ((Any) -> Unit)?)

    /**
     * Method to reply a request from the app layer.
     *
     * @param requestId   Id of the corresponding request
     * @param data       Response data
     */
    fun returnResponse(requestId: Int, data: Serializable?)
}
