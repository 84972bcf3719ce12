/* Stand-in for the EJBCA web service client fault AuthorizationDeniedException_Exception (EJBCA server cannot be had here): thrown when the caller is not authorized (e.g. unknown end entity profile). */
package org.ejbca.core.protocol.ws.client.gen;

public class AuthorizationDeniedException_Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthorizationDeniedException_Exception(String message) {
		super(message);
	}
}
