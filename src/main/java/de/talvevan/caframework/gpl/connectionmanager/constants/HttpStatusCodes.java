/*
 * Named integer HTTP status codes, grouped as success, redirection and failure, so response codes
 * can be compared against constants instead of literals.
 */
package de.talvevan.caframework.gpl.connectionmanager.constants;

public class HttpStatusCodes {

	// success
	public static final int SUCCESSFUL_200_OK = 200;
	public static final int SUCCESSFUL_204_NO_CONTENT = 204;

	// redirection
	public static final int REDIRECTION_304_NOT_MODIFIED = 304;

	// failed
	public static final int FAILED_400_BAD_REQUEST = 400;
	public static final int FAILED_413_TOO_LARGE = 413;
}
