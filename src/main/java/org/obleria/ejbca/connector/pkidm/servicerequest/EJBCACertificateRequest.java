package org.obleria.ejbca.connector.pkidm.servicerequest;

/**
 * A service request asking EJBCA for a certificate: the user data and profiles of the request.
 */
public interface EJBCACertificateRequest extends EJBCAServiceRequest {

	String getUsername();

	String getSubjectDN();

	String getCaName();

	String getEmail();

	String getSubjectAltName();

	String getEndEntityProfileName();

	String getCertificateProfileName();

	/**
	 * DER encoding of the PKCS#10 request.
	 */
	byte[] getPKCS10Request();
}
