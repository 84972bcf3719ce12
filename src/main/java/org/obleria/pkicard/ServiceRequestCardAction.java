package org.obleria.pkicard;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONCardActionStatus;

/**
 * A service request action that runs on a token; its status can be queried while and after it
 * runs.
 */
public interface ServiceRequestCardAction extends ServiceRequestAction {

	void execute(SmartCardHSMProvider provider);

	JSONCardActionStatus getStatus();
}
