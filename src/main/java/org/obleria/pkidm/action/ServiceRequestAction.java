package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * An operation on a service request, selected by its key.
 */
public interface ServiceRequestAction {

	/**
	 * Performs the action and reports its result.
	 */
	JSONActionResult execute();

	ServiceRequest getServiceRequest();

	/**
	 * Key that selects the action, e.g. "action.approve".
	 */
	String getKey();

	/**
	 * Key as listed to the user.
	 */
	default String getKeyWithContext() {
		return getKey();
	}
}
