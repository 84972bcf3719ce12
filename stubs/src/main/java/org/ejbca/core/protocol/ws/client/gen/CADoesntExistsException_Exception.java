/* Stand-in for the EJBCA web service client fault CADoesntExistsException_Exception (EJBCA server cannot be had here): thrown when the named CA does not exist. */
package org.ejbca.core.protocol.ws.client.gen;

public class CADoesntExistsException_Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public CADoesntExistsException_Exception(String message) {
		super(message);
	}
}
