package org.obleria.pkidm.servicerequest;

/**
 * Transition state of a failed action.
 */
public class ServiceRequestStateError implements ServiceRequestStateContent {

	public String error;

	public ServiceRequestStateError(String error) {
		this.error = error;
	}
}
