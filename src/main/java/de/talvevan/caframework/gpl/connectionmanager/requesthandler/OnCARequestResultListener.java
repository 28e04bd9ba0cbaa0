package de.talvevan.caframework.gpl.connectionmanager.requesthandler;

/**
 * Interface to process the result of a processed request
 */
public interface OnCARequestResultListener {

	/**
	 * The result of the request is ready for handling in the listener.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 */
	void onRequestResultReady(CARequest request, CAResponse response);
}
