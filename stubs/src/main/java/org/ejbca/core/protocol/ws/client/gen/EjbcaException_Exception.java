/* Stand-in for the EJBCA web service client fault EjbcaException_Exception (EJBCA server cannot be had here): thrown when a request was refused or failed. */
package org.ejbca.core.protocol.ws.client.gen;

public class EjbcaException_Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public EjbcaException_Exception(String message) {
		super(message);
	}
}
