package org.obleria.pkiapi;

import org.obleria.pkidm.json.JSONActionResult;

/**
 * Result of creating a service request, with the new request's id.
 */
public class ServiceRequestCreationResult extends JSONActionResult {

	public Long id;

	public ServiceRequestCreationResult(String message, String detail, Long id) {
		super(message, detail);
		this.id = id;
	}
}
