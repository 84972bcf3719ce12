/*
 * Wraps a stored service request record as a PKCS10 request whose content is read as
 * PKCS10ServiceRequestContent.
 */
package org.obleria.pkidm.x509;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

public class PKCS10ServiceRequest extends ServiceRequestBase {

	public static final String PROCESS = "PKCS10ServiceRequest";

	public PKCS10ServiceRequest(ServiceRequestDTO serviceRequest) {
		super(serviceRequest);
	}

	public PKCS10ServiceRequestContent getContent() {
		// The cast relies on parseContent returning an instance of the class passed in.
		return (PKCS10ServiceRequestContent)parseContent(PKCS10ServiceRequestContent.class);
	}
}
