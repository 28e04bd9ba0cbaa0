package de.talvevan.caframework.userInput

/**
 * Object class which holds all possible kind of user input requests.
 */
object CAUserInputRequest {

    /** A command requires a pin code which should be entered by the user */
    const val COMMAND_PIN_CODE_ENTER_REQUESTED = 100

    /** A command requires a pin code to be created by the user */
    const val COMMAND_PIN_CODE_CREATE_REQUESTED = 101

    /** Change of a pin code is requested by the user */
    const val COMMAND_PIN_CODE_CHANGE_REQUESTED = 102

    /** A command requests a user key which should be entered by the user */
    const val COMMAND_USER_KEY_ENTER_REQUESTED = 103

    /** Change of a user key is requested by the user */
    const val COMMAND_USER_KEY_CHANGE_REQUESTED = 104

    /** A command was executed with incompatible user key */
    const val COMMAND_USER_KEY_INVALID_INFO_REQUESTED = 105

    /** The App requests the user to agree or disagree about the crowd sensing utilization */
    const val CROWD_USER_AGREEMENT_REQUESTED = 200

    /**
     * MGR codes sit in a separate low range, so they never clash with the 100s and 200s above.
     * Plain ints are not tied to CAUserInputType entries.
     */
    const val MGR_INVALID_SFL_LICENSE = 1
    const val MGR_SANDBOX_MODE = 2
    const val MGR_LOCATION_PROVIDER_DISABLED = 3
    const val MGR_PUSH_MESSAGE = 4
    const val MGR_PUSH_SCHEDULE = 5
}
