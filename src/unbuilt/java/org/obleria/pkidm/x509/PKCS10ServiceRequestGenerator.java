/*
 * Creates PKCS10 service requests for one identity by passing the PKCS10 process name to the base
 * generator.
 */
package org.obleria.pkidm.x509;

import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;

public class PKCS10ServiceRequestGenerator extends ServiceRequestGeneratorBase {

	public PKCS10ServiceRequestGenerator(Long identitiyId) {
		super(PKCS10ServiceRequest.PROCESS, identitiyId);
	}

	@Override
	public PKCS10ServiceRequest generate() {

		// The cast relies on the base generator building a PKCS10ServiceRequest for this process
		// name.
		return (PKCS10ServiceRequest)super.generate();
	}
}
