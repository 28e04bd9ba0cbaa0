/*
 * Holds a row-major 4x4 matrix that the orientation provider fills in place.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations

/**
 * A 4x4 rotation matrix, row by row, as SensorManager.getRotationMatrixFromVector writes it.
 * It starts as the identity.
 */
class MatrixF4x4 {

    val matrix = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * The upper-left 3x3 part, row by row.
     */
    fun get3DMatrix(): FloatArray = floatArrayOf(
        matrix[0], matrix[1], matrix[2],
        matrix[4], matrix[5], matrix[6],
        matrix[8], matrix[9], matrix[10]
    )
}
