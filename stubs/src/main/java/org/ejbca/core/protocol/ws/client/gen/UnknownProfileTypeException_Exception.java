/* Stand-in for the EJBCA web service client fault UnknownProfileTypeException_Exception (EJBCA server cannot be had here): thrown when the profile type is not known. */
package org.ejbca.core.protocol.ws.client.gen;

public class UnknownProfileTypeException_Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownProfileTypeException_Exception(String message) {
		super(message);
	}
}
