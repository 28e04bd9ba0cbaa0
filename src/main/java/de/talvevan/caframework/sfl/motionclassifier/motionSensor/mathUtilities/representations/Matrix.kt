/*
 * Multiplies row-major float matrices and copies values between them in place.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations

/**
 * A rows x cols matrix of floats, stored row by row in [matrix].
 */
class Matrix(val rows: Int, val cols: Int, values: FloatArray = FloatArray(rows * cols)) {

    /**
     * copyOf pads with zeros or cuts to rows·cols, so Matrix(2, 2, floatArrayOf(1f, 2f)) holds 1,
     * 2, 0, 0.
     */
    val matrix: FloatArray = values.copyOf(rows * cols)

    /**
     * Takes over the values of [other] in place.
     */
    fun copy(other: Matrix) {
        // other must hold at least rows·cols values, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(other.matrix, 0, matrix, 0, matrix.size)
    }

    fun toFloatArray(): FloatArray = matrix.copyOf()

    companion object {
        /**
         * The product a · b; a.cols must equal b.rows.
         */
        fun multiplied(a: Matrix, b: Matrix): Matrix {
            val product = Matrix(a.rows, b.cols)
            for (row in 0 until a.rows) {
                for (col in 0 until b.cols) {
                    var sum = 0.0f
                    for (k in 0 until a.cols) {
                        // Indexing is row-major: for a 2x3 times a 3x2, entry (1,0) is the sum of
                        // a[3+k]·b[2k] over k = 0..2.
                        sum += a.matrix[row * a.cols + k] * b.matrix[k * b.cols + col]
                    }
                    product.matrix[row * b.cols + col] = sum
                }
            }
            return product
        }
    }
}
