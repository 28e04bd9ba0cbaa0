package de.talvevan.caframework.storage.user

/**
 * The CAUserRecord is a data class representation of the DB entity.
 */
data class CAUserRecord (
    var id: Int = 0
) {
    /**
     * Body properties are outside equals/hashCode, so records compare by id alone.
     */
    var createdAt: Long = 0

    var userId: String = ""

    var localTAG: String = ""

    var userStats: CAUserStatistics = CAUserStatistics()
}
