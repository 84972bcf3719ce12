/* Stand-in for the EJBCA web service client type CertificateResponse (EJBCA server cannot be had here): the issued certificate. */
package org.ejbca.core.protocol.ws.client.gen;

public class CertificateResponse {
	private final byte[] data;

	public CertificateResponse(byte[] data) {
		this.data = data;
	}

	/** @return the DER encoding of the issued certificate */
	public byte[] getData() {
		return data;
	}
}
