/*
 * Copies a stored sample field by field into the upload object and parses the two comma-separated
 * strings into lists.
 */
package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingData
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingDataUpload

/**
 * The upload form of a sample: the comma-separated transport modes and probabilities become lists.
 */
internal fun CACrowdSensingData.toUploadData(): CACrowdSensingDataUpload {
    val upload = CACrowdSensingDataUpload()
    upload.creationTime = creationTime
    upload.device = device
    upload.distance = distance
    upload.heading = heading
    upload.latitude = latitude
    upload.longitude = longitude
    upload.precision = precision
    upload.sessionId = sessionId
    upload.speed = speed
    upload.type = type
    upload.uuid = uuid
    // " car, ,bus" gives [car, bus]; a null or empty string gives an empty list.
    upload.transportModes = transportModes.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
    upload.transportProbabilities =
        transportProbabilities.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { it.toDouble() }
    return upload
}
