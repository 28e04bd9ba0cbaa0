package de.talvevan.caframework.userInput

/**
 * Contract to be filled by application layer to request user input throughout the framework.
 */
interface CAUserInputListener {

    /**
     * Request some sort of user input.
     *
     * @param inputType Specifies the type of a request to react while handling it.
     *
     * @param result Callback which receives the user input, or null if no result is expected.
     */
    fun onUserInputRequested(inputType: CAUserInputType, result: ((Any) -> Unit)?)
}
