/*
 * Contract for a service request: its ids, lifecycle state, role assignment and content updates,
 * the action for a JSON action, and commit, which records a lifecycle transition made by a
 * subject.
 */
package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequest {
	

	
	public ServiceRequestAction getActionFor(JSONAction action);
	


	public Long getId();
	
	public Long getOriginatorId();
	public Long getRecipientId();
		
	public void updateContent(ServiceRequestContentView view);
	public void setStatusInfo(String info);
	
	public void setRoleId(Long roleId);

	public int getLifeCycle();
	
	public void setLifeCycle(int state);
	
	public void commit (Long subjectId, ServiceRequestStateContent content);

}
