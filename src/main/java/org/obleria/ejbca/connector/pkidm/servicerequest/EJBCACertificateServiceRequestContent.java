package org.obleria.ejbca.connector.pkidm.servicerequest;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

/**
 * Content of a certificate request: the end entity's data, the stored PKCS#10 request and the
 * EJBCA profile signer to use.
 */
public class EJBCACertificateServiceRequestContent implements ServiceRequestContent {

	public String commonName;
	public String subjectDN;
	public String email;
	public String subjectAltName;
	public Long requestId;
	public Long signerProfileId;

}
