package org.obleria.pkiapi;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;

/**
 * Result of an action posted with form input, with the service request as it stands, its form
 * included where it has one.
 */
public class FormProcessingResult extends JSONActionResult {

	public ServiceRequestResponse serviceRequest;

	public FormProcessingResult(String message, String detail, ServiceRequest sr) {
		super(message, detail);
		this.serviceRequest = sr instanceof ServiceRequestForm ? new ServiceRequestResponseWithForm(sr) : new ServiceRequestResponse(sr);
	}
}
