/*
 * Provides planar and geographic helpers over Point arrays, coordinates and zones, and holds no
 * state. The oriented box runs from a covariance and eigen decomposition of the points, through a
 * projection onto the eigenvector axes and the min/max of each projected column, and ends by
 * rotating those ranges back around the column means. Zone tests decode each zone outline into a
 * polygon for an exact inside check. When a location's accuracy is above 50 metres, they instead
 * compare its distance from the outline's bounding-box centre with the box's corner distance plus
 * that accuracy.
 */
package de.talvevan.caframework.utils

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import de.talvevan.caframework.gpl.sensormanager.CAPolylineDecoder
import de.talvevan.caframework.gpl.sensormanager.CAZone
import de.talvevan.caframework.gpl.sensormanager.Point
import de.talvevan.caframework.gpl.sensormanager.Polygon

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.apache.commons.math3.linear.EigenDecomposition
import org.apache.commons.math3.linear.MatrixUtils
import org.apache.commons.math3.linear.RealMatrix
import org.apache.commons.math3.stat.correlation.Covariance

/**
 * Utility class to perform geometric operations.
 */
object CAGeometryUtils {
    /**
     * Calculate the bounding box corner points from a given [Point] array using a principal component analysis.
     *
     * @param points Points to calculate the bounding box from.
     *
     * @return Array containing the bounding box points.
     */
    fun calculateBox(points: Array<Point>): Array<Point> {
        // Each point becomes one row, giving an n×2 matrix whose columns are the x and y values.
        val matrixPoints = Array(points.size) { i ->
            val point = points[i]
            doubleArrayOf(point.x, point.y)
        }
        val v = MatrixUtils.createRealMatrix(matrixPoints)
        // The bias-corrected covariance of the two columns is 2×2, so its eigenvectors give the
        // two component axes.
        val pcaCov = Covariance(v, true)
        val eigenDecomposition = EigenDecomposition(pcaCov.covarianceMatrix)
        // vt stores the eigenvectors as rows, so eigenvectors[0] is the first eigenvector in the
        // decomposition's order.
        val eigenvectors = eigenDecomposition.vt.data
        val eigenvector = eigenvectors[0]

        // atan2 of the first component against the negated second yields an axis angle in radians,
        // within (-PI, PI].
        var angle = atan2(eigenvector[0], -eigenvector[1])
        val averageValues = getColumnMeans(v)

        val projection = getProjection(v, eigenDecomposition)
        val max = getPCARange(projection)

        // Angles above PI/4 are shifted by 1.5·PI; for example 1.0 becomes about 5.712. The result
        // is still above PI/4, so every later test of the same condition takes the same branch as
        // this one.
        angle = if (angle > abs(-PI / 4)) 1.5 * PI + angle else angle

        // Each corner rotates a pair (u, v) by angle around the column means: x = meanX + cos·u −
        // sin·v and y = meanY + sin·u + cos·v. When the angle was shifted, u comes from range
        // index 0 and v from index 1, and the other way round otherwise. This corner uses both
        // maxima.
        val x = averageValues.first() + cos(angle) * (max[if (angle > abs(-PI / 4)) 0 else 1].max) - sin(
            angle
        ) * (max[if (angle > abs(-PI / 4)) 1 else 0].max)
        val y = averageValues.last() + cos(angle) * (max[if (angle > abs(-PI / 4)) 1 else 0].max) + sin(
            angle
        ) * (max[if (angle > abs(-PI / 4)) 0 else 1].max)

        val topLeft = Point(x, y)

        // This corner uses the u maximum and the v minimum.
        val xBottomRight =
            averageValues.first() + cos(angle) * (max[if (angle > abs(-PI / 4)) 0 else 1].max) - sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 1 else 0].min)
        val yBottomRight =
            averageValues.last() + cos(angle) * (max[if (angle > abs(-PI / 4)) 1 else 0].min) + sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 0 else 1].max)

        val bottomRight = Point(xBottomRight, yBottomRight)

        // This corner uses both minima.
        val xTop =
            averageValues.first() + cos(angle) * (max[if (angle > abs(-PI / 4)) 0 else 1].min) - sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 1 else 0].min)
        val yTop =
            averageValues.last() + cos(angle) * (max[if (angle > abs(-PI / 4)) 1 else 0].min) + sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 0 else 1].min)

        val topRight = Point(xTop, yTop)

        // This corner uses the u minimum and the v maximum.
        val xBottomLeft =
            averageValues.first() + cos(angle) * (max[if (angle > abs(-PI / 4)) 0 else 1].min) - sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 1 else 0].max)
        val yBottomLeft =
            averageValues.last() + cos(angle) * (max[if (angle > abs(-PI / 4)) 1 else 0].max) + sin(
                angle
            ) * (max[if (angle > abs(-PI / 4)) 0 else 1].min)

        val bottomLeft = Point(xBottomLeft, yBottomLeft)

        // The corners are returned in order around the rectangle: (max,max), (max,min), (min,min),
        // (min,max).
        return arrayOf(topLeft, bottomRight, topRight, bottomLeft)
    }

    /**
     * Computes the area centroid of a closed planar polygon with the shoelace formula.
     */
    fun centroid(points: Array<Point>): Point {

        // Two points are read as latitude/longitude and averaged on the sphere instead.
        if (points.size == 2) {
            return middlePointOfListMarkers(points)
        }

        val n = points.size
        // Zero or one point gives (0, 0).
        if (n < 3) return Point(0.0, 0.0)
        // Starting x1 at the last vertex makes the first pass include the closing edge from last
        // to first.
        var x1 = points[n - 1]

        var x = 0.0
        var y = 0.0
        var a = 0.0
        for (i in 0 until n) {
            val x2 = points[i]
            // tmp is the cross product of consecutive vertices, which is twice the signed area of
            // the triangle they form with the origin.
            val tmp = x1.x * x2.y - x2.x * x1.y
            x += (x1.x + x2.x) * tmp
            y += (x1.y + x2.y) * tmp
            a += tmp
            x1 = x2
        }
        // a holds twice the signed area, so times 3 gives the 6·area divisor. For the square
        // (0,0),(1,0),(1,1),(0,1) the sums end at x=3, y=3, a=2, giving (0.5, 0.5). Collinear
        // points make a zero, and the result becomes NaN or infinite.
        a *= 3.0
        return Point(x / a, y / a)
    }

    /**
     * Returns the largest geodesic distance in metres from center to any point. An empty array
     * returns the starting Float.MIN_VALUE.
     */
    fun furthestFromCenterPoint(points: Array<Point>, center: Point): Float {
        var maxDistance = Float.MIN_VALUE

        for (point in points) {
            val distances = FloatArray(1)

            // distanceBetween writes the distance into distances[0]; a one-element array holds no
            // bearings.
            Location.distanceBetween(
                point.latLng.latitude,
                point.latLng.longitude,
                center.latLng.latitude,
                center.latLng.longitude,
                distances
            )

            if (distances.first() > maxDistance) {
                maxDistance =  distances.first()
            }
        }
        return maxDistance
    }

    /**
     * Centres every row on the column means, then multiplies by the eigenvector matrix, giving
     * each point's coordinates along the component axes, one row per point.
     */
    private fun getProjection(
        matrix: RealMatrix,
        eigenDecomposition: EigenDecomposition,
    ): Array<DoubleArray> {
        print(matrix)

        val oMeans = DoubleArray(matrix.columnDimension)

        for (i in oMeans.indices) {
            val column = matrix.getColumn(i)
            oMeans[i] = column.average()
        }

        val centered = matrix.copy()

        // Only columns 0 and 1 are centred, which covers the n×2 matrix built by calculateBox.
        // getRow returns a copy, so setRow is needed to store the change.
        for (i in 0 until centered.rowDimension) {
            val row = matrix.getRow(i)
            row[0] -= oMeans[0]
            row[1] -= oMeans[1]
            centered.setRow(i, row)
        }

        // An n×2 matrix times the 2×2 eigenvector matrix gives an n×2 projection.
        val projection = centered.multiply(eigenDecomposition.v)

        return projection.data
    }

    /**
     * Calculate the middle point of an array of two markers.
     */
    private fun middlePointOfListMarkers(listCoords: Array<Point>): Point {
        var x = 0.0
        var y = 0.0
        var z = 0.0
        // Each coordinate becomes a unit vector and the vectors are averaged. For example, (0,0)
        // and (0,90) average to (0.5, 0.5, 0), which converts back to latitude 0 and longitude 45.
        for (latLng in listCoords) {
            val lat = degreeToRadian(latLng.latLng.latitude)
            val lng = degreeToRadian(latLng.latLng.longitude)
            // sum of cartesian coordinates
            x += cos(lat) * cos(lng)
            y += cos(lat) * sin(lng)
            z += sin(lat)
        }
        val total = listCoords.size
        x /= total
        y /= total
        z /= total
        // The averaged vector is shorter than one, but atan2 depends only on ratios, so its length
        // does not change the angles.
        val centralLng = atan2(y, x)
        val centralSquareRoot = sqrt(x * x + y * y)
        val centralLat = atan2(z, centralSquareRoot)
        return Point(
            LatLng(
                radianToDegree(centralLat),
                radianToDegree(centralLng)
            )
        )
    }

    /**
     * Calculate the min/max range of both projected components.
     */
    fun getPCARange(matrix: Array<DoubleArray>): Array<PCARange> {
        val x = PCARange(max = Double.MIN_VALUE, min = Double.MAX_VALUE)
        val y = PCARange(max = Double.MIN_VALUE, min = Double.MAX_VALUE)

        // Index 0 tracks the first projected column and index 1 the second; calculateBox chooses
        // between them by its angle.
        for (row in matrix) {
            val row0 = row[0]
            val row1 = row[1]
            when {
                row0 > x.max -> {
                    x.max = row0
                }
                row0 < x.min -> {
                    x.min = row0
                }
            }
            when {
                row1 > y.max -> {
                    y.max = row1
                }
                row1 < y.min -> {
                    y.min = row1
                }
            }
        }
        return arrayOf(x, y)
    }

    private fun degreeToRadian(angle: Double): Double {
        return angle / 180.0 * PI
    }

    private fun radianToDegree(angle: Double): Double {
        return angle * (180.0 / PI)
    }

    /**
     * The fields are mutable so getPCARange can update the bounds in place.
     */
    data class PCARange(
        var max: Double,
        var min: Double
    )

    /**
     * Returns the arithmetic mean of each column; a matrix with no rows divides by zero and gives
     * NaN.
     */
    private fun getColumnMeans(m: RealMatrix): DoubleArray {
        val answer = DoubleArray(m.columnDimension)

        for (pos in 0 until m.columnDimension) {
            var sum = 0.0
            for (j in 0 until m.rowDimension) {
                sum += m.getEntry(j, pos)
            }
            answer[pos] = sum / m.rowDimension
        }
        return answer
    }

    /**
     * Extension of the point in polygon algorithm.
     */
    fun isWithinExclusionZones(exclusionZones: List<CAZone>, point: Point): Boolean {
        // Returns true at the first zone whose outline polygon contains the point. Zones without
        // an outline are skipped, and an empty list gives false.
        for (zone in exclusionZones) {
            val outline = zone.outline
            if (outline != null) {
                val polygon = Polygon.Builder(outline).build()
                if (polygon.isInside(point)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Generate a list of points around a given point using its radius.
     */
    fun radiusSearchPoints(coordinate: LatLng, radius: Float): List<LatLng> {
        // Latitude and longitude are converted to radians before the offsets are added.
        val location = arrayListOf<LatLng>()
        val latitude = coordinate.latitude * Math.PI / 180
        val longitude = coordinate.longitude * Math.PI / 180
        var angle = 0.0
        // The angle takes the values 0, 0.8, … 5.6, and 6.4 exceeds 2·PI, so exactly eight points
        // are produced. The first lies due east, since sin 0 adds nothing to the latitude.
        while (angle <= 2 * Math.PI) {
            // The offset added in radians is radius / 6378100.0; for example, a radius of 637.81
            // gives 0.0001 rad, about 0.0057 degrees.
            val newLatitude = latitude + (radius / 6378100.0) * Math.sin(angle)
            val newLongitude = longitude + (radius / 6378100.0) * Math.cos(angle)
            location.add(LatLng(
                180 * newLatitude / Math.PI,
                180 * newLongitude / Math.PI
            )
            )
            angle += 0.8
        }
        return location
    }

    fun zoneContainsLocation(zone: CAZone, location: Location): Boolean {
        // Accuracy above 50 switches to the distance test with the accuracy as the margin; for
        // example, 80 m accepts anything within the corner distance plus 80 m. Accuracy of 50 or
        // less uses the exact polygon test.
        return if (location.accuracy > 50) {
            zoneContainsLocationWithThreshold(
                zone,
                location,
                location.accuracy
            )
        } else {
            val point = Point(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
            val outline = zone.outline
            // A zone without an outline never contains a location.
            if (outline != null) {
                Polygon.Builder(outline).build().isInside(point)
            } else {
                false
            }
        }
    }

    /**
     * Accepts targetLocation when its distance from the outline's bounding-box centre is at most
     * the farther corner distance plus threshold, both in metres. For example, 300 and 60 give 360.
     */
    fun zoneContainsLocationWithThreshold(
        zone: CAZone,
        targetLocation: Location,
        threshold: Float,
    ): Boolean {

        val outline = zone.outline

        if (outline != null) {
            // The bounds cover every decoded outline point. LatLngBounds.Builder.build throws
            // IllegalStateException when no point was included.
            val builder = LatLngBounds.Builder()
            val polyline = CAPolylineDecoder.decodePolyline(outline)

            for (point in polyline) {
                builder.include(point.latLng)
            }

            val bounds = builder.build()
            val center = bounds.center

            // targetLoc holds the box centre, not the tested location.
            val targetLoc = Location("")
            targetLoc.longitude = center.longitude
            targetLoc.latitude = center.latitude

            val southWest = Location("")
            southWest.longitude = bounds.southwest.longitude
            southWest.latitude = bounds.southwest.latitude

            val northEast = Location("")
            northEast.longitude = bounds.northeast.longitude
            northEast.latitude = bounds.northeast.latitude

            val distanceToSouthWest = targetLoc.distanceTo(southWest)
            val distanceToNorthEast = targetLoc.distanceTo(northEast)

            // The larger centre-to-corner distance gives a radius that covers the whole box.
            val awayDistance =
                if (distanceToSouthWest > distanceToNorthEast) distanceToSouthWest else distanceToNorthEast
            val distanceWithGpsError = awayDistance + threshold

            // This is a circle test, so a location inside the circle but outside the outline still
            // passes.
            return (targetLoc.distanceTo(targetLocation) <= distanceWithGpsError)

        } else return false

    }

}
