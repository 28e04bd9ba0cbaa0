package de.talvevan.caframework.sfl.crowd;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse;
import de.talvevan.caframework.utils.Utils;

import java.io.InputStream;

import okhttp3.Headers;

import timber.log.Timber;

/**
 * Created for CACrowdSFLUploadRequest through its response class argument. All constructors only
 * forward to CAResponse.
 */
public class CACrowdSFLUploadResponse extends CAResponse{

    /**
     * Upload response of the CA SFL module.
     * @param request the upload request
     * @param e exeption if something happen.
     * @param tag optional tag.
     */
    public CACrowdSFLUploadResponse(CARequest request, Exception e, Object tag) {
        super(request, e, tag);
    }

    /**
     * Upload response of the CA SFL module.
     * @param request the upload request
     * @param status request status code
     * @param responseAsString the response as plain string
     * @param header the response header
     * @param responseAsInputStream the response content as inputStream
     * @param tag optional tag.
     */
    public CACrowdSFLUploadResponse(CARequest request, Integer status, String responseAsString, Headers header, InputStream responseAsInputStream, Object tag) {
        super(request, status, responseAsString, header, responseAsInputStream, tag);
    }

    /**
     * Upload response of the CA SFL module.
     * @param request the upload request
     * @param status request status code
     * @param responseAsString the response as plain string
     * @param header the response header
     * @param tag optional tag.
     */
    public CACrowdSFLUploadResponse(CARequest request, Integer status, String responseAsString, Headers header, Object tag) {
        super(request, status, responseAsString, header, tag);
    }

    /**
     * The body is read only to log it at debug level. Nothing is parsed or kept, so the reply
     * content has no further effect.
     */
    @Override
    protected void handleStream(InputStream responseAsInputStream) {
        String content = Utils.streamToString(responseAsInputStream);
        Timber.d("handleStream(): content[%s]", content);
    }

}
