/* Stand-in for the EJBCA web service client type Certificate (EJBCA server cannot be had here): a DER encoded X.509 certificate. */
package org.ejbca.core.protocol.ws.client.gen;

public class Certificate {
	private final byte[] certificateData;

	public Certificate(byte[] certificateData) {
		this.certificateData = certificateData;
	}

	/** @return the DER encoding of the certificate */
	public byte[] getCertificateData() {
		return certificateData;
	}
}
