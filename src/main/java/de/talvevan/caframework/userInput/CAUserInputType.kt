package de.talvevan.caframework.userInput

/**
 * All identifiers for which a user input can be requested should be known here to let the
 * [CAUserInputListener] implementation the right behaviour based on the actual caller.
 */
enum class CAUserInputType
{
    /** A crowd sensing system should try to contribute to crowd sensing solutions */
    CROWD_SENSING_AGREEMENT_REQUESTED,

    /** A command requires a pin code which should be entered by the user */
    COMMAND_PIN_CODE_ENTER_REQUESTED,

    /** A command requires a pin code to be created by the user */
    COMMAND_PIN_CODE_CREATION_REQUESTED,

    /** Change of a pin code is requested by the user */
    COMMAND_PIN_CODE_CHANGE_REQUESTED,

    /** Change of a user key is requested by the user */
    COMMAND_USER_KEY_CHANGE_REQUESTED,

    /** A command requests a user key which should be entered by the user */
    COMMAND_USER_KEY_ENTER_REQUESTED,

    /** A command was executed with a wrong/deleted user key */
    COMMAND_USER_KEY_INVALID_PROVIDED
}
