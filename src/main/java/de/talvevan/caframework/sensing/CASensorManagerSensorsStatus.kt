/*
 * Records a CAStatus for each sensing modality, filled through Builder.sensorStatus and read back
 * with getSensorStatus, which returns null for a modality never set.
 */
package de.talvevan.caframework.sensing

import de.talvevan.caframework.CAStatus

class CASensorManagerSensorsStatus private constructor(builder: Builder) {

    /**
     * This is the builder's own HashMap instance, so sensorStatus calls made after build still
     * show up here.
     */
    private val mSensorsState: HashMap<CASensorManagerSensingModality, CAStatus> = builder.mSensorsState

    fun getSensorStatus(sensingModality: CASensorManagerSensingModality): CAStatus? {
        return mSensorsState[sensingModality]
    }

    class Builder {

        internal val mSensorsState: HashMap<CASensorManagerSensingModality, CAStatus> = HashMap()

        fun build(): CASensorManagerSensorsStatus {
            return CASensorManagerSensorsStatus(this)
        }

        /**
         * A repeated modality overwrites the earlier status.
         */
        fun sensorStatus(sensingModality: CASensorManagerSensingModality, status: CAStatus): Builder {
            mSensorsState[sensingModality] = status
            return this
        }
    }
}
