/*
 * Builds a POST request that uploads system statistics as JSON, answered by
 * CASystemStatisticUploadResponse, which ignores the response body.
 */
package de.talvevan.caframework.gpl.authenticationmanager;

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest;
import de.talvevan.caframework.utils.Utils;

@SuppressWarnings( "WeakerAccess" )
public class CAHeartbeatUploadRequest extends CARequest {

    public CAHeartbeatUploadRequest( final String serviceUrl, final CASystemStatisticUploadData statistic ) {

        super( serviceUrl, CASystemStatisticUploadResponse.class, statistic );

        addHeader( "Content-type", "application/json" );

        // The JSON body is built from getCustomData(), so this must run after the super
        // constructor has been given the statistic.
        setMethod( "POST", Utils.createStringEntityWithJson( getCustomData() ) );
    }

}
