/*
 * Converts a CATripleg into its storage form, a CATriplegRecord, by copying its id, nine mode
 * counters, nine probabilities, start and end time, and the caller's local tag.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import de.talvevan.caframework.sfl.motionclassifier.storage.CATriplegRecord

/**
 * Extension method for the CATripleg class.
 * Converts a current tripleg object in its corresponding storage representation: a CATriplegRecord
 */
fun CATripleg.toRecord(localTag: String): CATriplegRecord {
    // Arguments are positional. Counters go in index order 0–5, 7, 8, 6 and probabilities in 0–5,
    // 7, 6, 8, so reordering these or the record's parameters moves values between fields. Both
    // collections need at least nine entries, or indexing throws.
    return CATriplegRecord(
        this.id,
        this.modeCounter[0],
        this.modeCounter[1],
        this.modeCounter[2],
        this.modeCounter[3],
        this.modeCounter[4],
        this.modeCounter[5],
        this.modeCounter[7],
        this.modeCounter[8],
        this.modeCounter[6],
        this.probabilities[0],
        this.probabilities[1],
        this.probabilities[2],
        this.probabilities[3],
        this.probabilities[4],
        this.probabilities[5],
        this.probabilities[7],
        this.probabilities[6],
        this.probabilities[8],
        this.startTime,
        this.endTime,
        localTag
    )
}
