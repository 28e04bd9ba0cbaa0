package de.talvevan.caframework.sfl.motionclassifier.storage

/**
 * Each status string equals its constant's name.
 */
enum class CAClassificationEventStatus(var status: String) {

    /**
     * The event was created.
     */
    CREATED("CREATED"),

    /**
     * The event was uploaded.
     */
    UPLOADED("UPLOADED"),

    /**
     * The event was filtered. It is quasi logically deleted.
     */
    FILTERED("FILTERED"),

    /**
     * Event was filtered and uploaded.
     */
    FILTEREDUPLOADED("FILTEREDUPLOADED")
}
