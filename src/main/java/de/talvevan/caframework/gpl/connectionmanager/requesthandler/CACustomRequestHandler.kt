package de.talvevan.caframework.gpl.connectionmanager.requesthandler

import android.content.Context
import com.google.gson.Gson
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.gpl.connectionmanager.constants.HttpStatusCodes
import de.talvevan.caframework.gpl.connectionmanager.constants.ProtocolConstants
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage.PostRequestStorage
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import timber.log.Timber

/**
 * CACustomRequestHandler class
 * @param caServerConnectionConfig data regarding the ccm server
 * @param context the context of the application
 */
class CACustomRequestHandler(caServerConnectionConfig: CAServerConnectionConfig, context: Context?) {

    /** OkHttp application client  */
    private var mHttpClient: OkHttpClient? = null

    /** PostRequestStorage handler to save and notify about the state of http post request in the internal storage   */
    private val mPostRequestStorage: PostRequestStorage

    init {
        // Must run before any request, because handleRequest dereferences mHttpClient with !!.
        createHttpClient(caServerConnectionConfig)
        // A null context throws here, even though the parameter is nullable.
        mPostRequestStorage = PostRequestStorage(context!!)
    }

    /**
     * Creates an okhttp HTTP CLIENT and set the timeout and certificate pinning
     *
     * @param caServerConnectionConfig data regarding the ccm server
     */
    private fun createHttpClient(caServerConnectionConfig: CAServerConnectionConfig) {
        // Create httpClient
        val clientBuilder = OkHttpClient().newBuilder()

        // Using SSL Certificate Pinning
        // Certificate pinning of the public key
        val certificatePinner = CertificatePinner.Builder()
                .add("*.dev.first-platform.example", "sha256/Q5B/1bi28kvtrXUR9sADXsKtAGYZKlRqJyFawAQnipg=")
                .add("*.dev.second-platform.example", "sha256/3b+CMmB8snSeT/iIkJOFn3ztYlmI4Nc8wA4+drZHhd0=")
                .add("*.staging.second-platform.example", "sha256/vYZ24olZlEr6FhlXBEPDAuUKrDXrmiwocR8Ls6ckAsU=")
                .add("*.first-platform.example", "sha256/69GIx2qvU/Mn2xt2JXuqcOF7bc8fzFRbipH59MEaQ8o=")
                .build()

        // Hosts matching these patterns must present a certificate chain containing one of the
        // listed keys, or the call fails. OkHttp's "*." matches exactly one subdomain label.
        clientBuilder.certificatePinner(certificatePinner)

        // Additional options like time-outs and interceptors, 60000 ms if not configured
        clientBuilder.connectTimeout((caServerConnectionConfig.connectionTimeout ?: ProtocolConstants.HTTP_CONNECTION_TIMEOUT).toLong(), TimeUnit.MILLISECONDS)
        // A null config value becomes 60000 ms, so an unset read timeout waits 60 s.
        clientBuilder.readTimeout((caServerConnectionConfig.readTimeout ?: ProtocolConstants.HTTP_READ_TIMEOUT).toLong(), TimeUnit.MILLISECONDS)

        mHttpClient = clientBuilder.build()
    }

    /**
     * This function logs all the header keys
     * @param headers The http headers acquired from a http response
     */
    private fun logHttpHeaders(headers: Headers?) {
        if (headers != null) {
            for ((key, value) in headers) {
                Timber.v("  key[%s], value[%s]", key, value)
            }
        }
    }

    /**
     * Handle a the process and the response of a http request
     * @param request saves the parameters of the http request
     * @return The CAResponse of this http request call
     */
    fun handleRequest(request: CARequest): CAResponse {
        var response: CAResponse
        var inputStream: InputStream? = null
        var okHttpResponse: Response? = null

        try {
            // Exceptions are turned into an error response, so callers get a CAResponse rather
            // than a throw from the request itself.
            response = try {

                Timber.v("HTTP Request URI: %s", request.httpRequest.url)
                Timber.v("HTTP Request Method: %s", request.httpRequest.method)
                Timber.v("HTTP Request Data: %s", Gson().toJson(request.customData))

                // The POST is stored before sending. Only the handled status codes below delete
                // it, so failures and unsupported codes leave it stored.
                if (request.httpRequest.method == "POST") {
                    CAManager.caManagerScope.launch {
                        mPostRequestStorage.saveRequest(request)
                    }
                }

                val httpRequest = request.httpRequest
                logHttpHeaders(request.headers)
                okHttpResponse = mHttpClient!!.newCall(httpRequest).execute()

                val headers = okHttpResponse.headers
                logHttpHeaders(headers)

                val statusCode = okHttpResponse.code
                val statusLine = okHttpResponse.message
                val entity = okHttpResponse.body

                Timber.v("HTTP Response URI: %s", request.httpRequest.url)
                Timber.v("HTTP Response Status: %s", statusCode)
                // peekBody buffers the whole body in memory without consuming it, so byteStream()
                // below still reads from the start.
                val responseBodyString: String = okHttpResponse.peekBody(Long.MAX_VALUE).string()
                Timber.v("HTTP Response body: %s", responseBodyString)

                when (statusCode) {
                    HttpStatusCodes.SUCCESSFUL_200_OK -> {
                        val okResponse = if (entity != null) {
                            // This stream is closed in finally, so createResponse must finish
                            // reading it before returning.
                            inputStream = entity.byteStream()
                            request.createResponse(statusCode, statusLine, headers, inputStream)
                        } else {
                            request.createResponse(statusCode, statusLine, headers)
                        }
                        CAManager.caManagerScope.launch {
                            mPostRequestStorage.deleteRequest(request)
                        }
                        okResponse
                    }
                    // These codes count as handled: the stored POST is removed and no body is
                    // passed on.
                    HttpStatusCodes.SUCCESSFUL_204_NO_CONTENT, HttpStatusCodes.REDIRECTION_304_NOT_MODIFIED, HttpStatusCodes.FAILED_400_BAD_REQUEST, HttpStatusCodes.FAILED_413_TOO_LARGE -> {
                        val handledResponse = request.createResponse(statusCode, statusLine, headers)
                        CAManager.caManagerScope.launch {
                            mPostRequestStorage.deleteRequest(request)
                        }
                        handledResponse
                    }
                    else -> request.createResponse(UnsupportedResponseException(statusCode, statusLine, headers))
                }
            } catch (e: Exception) {
                Timber.e(e)
                request.createResponse(e)
            }
        } finally {
            // The response is closed too, whatever its code. A failure to close is only logged and
            // does not replace the response already built.
            try {
                inputStream?.close()
                okHttpResponse?.close()
            } catch (e: Exception) {
                Timber.e("HandleRequestError %s", e.message)
                Timber.e(e)
            }
        }

        return response
    }


}
