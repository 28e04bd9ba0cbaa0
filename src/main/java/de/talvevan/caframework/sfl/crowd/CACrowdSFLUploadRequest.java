/*
 * Prepares a JSON POST of a crowd-sensing upload to the given address, and asks for a plain-text
 * reply that maps to CACrowdSFLUploadResponse.
 */
package de.talvevan.caframework.sfl.crowd;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingUpload;
import de.talvevan.caframework.utils.Utils;

/**
 * Normal upload request.
 */
class CACrowdSFLUploadRequest extends CARequest {

    public CACrowdSFLUploadRequest(String uploadAddress, CACrowdSensingUpload data) {
        super(uploadAddress, CACrowdSFLUploadResponse.class, data);
        addHeader("Accept", "text/plain");
        addHeader("Content-type", "application/json");
        String stringEntity = Utils.createStringEntityWithJson(data);
        // If the JSON entity cannot be built, no body or method is set here, and the request keeps
        // whatever method CARequest assigns.
        if (stringEntity != null){
            setMethod("POST", stringEntity);
        }
    }

}
