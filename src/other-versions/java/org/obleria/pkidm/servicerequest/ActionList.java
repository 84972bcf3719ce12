/*
 * Supplies a list of action names for the service request with the given id.
 */
package org.obleria.pkidm.servicerequest;

import java.util.List;

public interface ActionList {

	public List<String> getActionList(Long serviceRequestId);
	
}
