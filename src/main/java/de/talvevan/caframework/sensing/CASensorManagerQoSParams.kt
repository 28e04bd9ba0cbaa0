/*
 * Bundles the settings that CASensorManager.registerLocationListener receives. Instances come only
 * from Builder.build, since the constructor is private. The builder's constructor demands a
 * sensing modality and a background mode, while the chained setters fill optional values that
 * otherwise stay null. Each property is copied from the builder once at construction, so setter
 * calls made after build leave an existing instance unchanged.
 */
package de.talvevan.caframework.sensing

class CASensorManagerQoSParams private constructor(val builder: Builder) {

    val sensingModality: CASensorManagerSensingModality? = builder.sensingModality
    val interval: Long? = builder.mInterval
    val precision: Float? = builder.mPrecision
    val minDistance: Float? = builder.mMinDistance
    val backgroundMode: CASensorManagerBackgroundMode? = builder.backgroundMode
    val angleFilter: Float? = builder.mAngleFilter
    val sensingMode: String? = builder.mSensingMode
    val zoneThresholdDistance: Int? = builder.mZoneThresholdDistance

    /**
     * Every setter returns this same builder so calls can be chained before build.
     */
    class Builder(sensingModality: CASensorManagerSensingModality?, backgroundMode: CASensorManagerBackgroundMode?) {

        internal var sensingModality: CASensorManagerSensingModality?

        internal var backgroundMode: CASensorManagerBackgroundMode?
        internal var mAngleFilter: Float? = null
        internal var mInterval: Long? = null
        internal var mMinDistance: Float? = null

        internal var mPrecision: Float? = null

        internal var mSensingMode: String? = null

        internal var mZoneThresholdDistance: Int? = null

        init {
            // Throwing IllegalArgumentException here means no builder is created without both
            // values.
            if (sensingModality == null || backgroundMode == null) {
                throw IllegalArgumentException("All arguments are mandatory")
            }
            this.sensingModality = sensingModality
            this.backgroundMode = backgroundMode
        }

        fun angleFilter(angleFilter: Float?): Builder {
            this.mAngleFilter = angleFilter
            return this
        }

        fun backgroundMode(backgroundMode: CASensorManagerBackgroundMode?): Builder {
            this.backgroundMode = backgroundMode
            return this
        }

        /**
         * Each call makes a new instance, so one builder can produce several parameter sets that
         * differ by the setters called in between.
         */
        fun build(): CASensorManagerQoSParams {
            return CASensorManagerQoSParams(this)
        }

        fun interval(interval: Long?): Builder {
            this.mInterval = interval
            return this
        }

        fun minDistance(minDistance: Float?): Builder {
            this.mMinDistance = minDistance
            return this
        }

        fun precision(precision: Float?): Builder {
            this.mPrecision = precision
            return this
        }

        fun sensingMode(sensingMode: String?): Builder {
            this.mSensingMode = sensingMode
            return this
        }

        fun zoneThresholdDistance(zoneThresholdDistance: Int?): Builder {
            this.mZoneThresholdDistance = zoneThresholdDistance
            return this
        }
    }
}
