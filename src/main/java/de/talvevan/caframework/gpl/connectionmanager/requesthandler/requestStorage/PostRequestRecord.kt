/*
 * Maps one queued POST request to a table row and rebuilds a request from it. create copies URL,
 * headers and payload text from a request and stamps the current time; getRequest wraps the stored
 * fields in an anonymous request subclass set to POST.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage

import androidx.room.Entity
import androidx.room.PrimaryKey
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse

@Entity
data class PostRequestRecord(@PrimaryKey(true)var id: Int = 0) {
    var url: String = ""
    var headerMap: Map<String, String>? = null
    var data: String = ""
    var timestamp: Long = 0
    fun getRequest(): CARequest {
        val r = object : CARequest(url, CAResponse::class.java, data) {}
        r.addHeaders(headerMap)
        r.setMethod("POST", data)
        return r
    }

    companion object {
        @JvmStatic
        fun create(request: CARequest) : PostRequestRecord {
            val record = PostRequestRecord()
            record.data = request.customData.toString()
            record.timestamp = System.currentTimeMillis()
            record.url = request.serverUrl
            record.headerMap = request.headersMap
            return record
        }
    }
}
