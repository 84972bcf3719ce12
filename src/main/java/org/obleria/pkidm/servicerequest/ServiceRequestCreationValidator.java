package org.obleria.pkidm.servicerequest;

/**
 * Implemented by service requests that users may create through the API.
 */
public interface ServiceRequestCreationValidator {

	/**
	 * Returns false to refuse the creation, leaving the reason with setStatusInfo.
	 */
	boolean validateCreation();
}
