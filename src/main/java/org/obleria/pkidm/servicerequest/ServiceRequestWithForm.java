package org.obleria.pkidm.servicerequest;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * Adds support for web-form handling to ServiceRequestBase
 *
 * @param <C> Content Type of request
 * @param <F> Form Type of request
 */
public abstract class ServiceRequestWithForm<C extends ServiceRequestContent, F extends ServiceRequestFormBase> extends ServiceRequestBase implements ServiceRequestForm, ActionList {

	/** The parsed content of the request. */
	protected C content;

	/** The parsed web-form of the request (if any )*/
	protected F form;

	/**
	 * Creates a new service request with form based on the DTO.
	 *
	 * @param dto to use for construction
	 */
	protected ServiceRequestWithForm(ServiceRequestDTO dto) {
		super(dto);
	}

	/**
	 * Update web-form of service request with arguments from request.
	 */
	@Override
	public boolean processForm(JSONAction data) {
		// form is used directly below, so this must run first.
		getForm();

		/** assign fields with arguments */
		if (! form.setFields(data.args)) {
			// When any field is rejected, nothing is committed.
			return false;
		}

		/** finally commit changes of web form */
		commitForm();

		return true;
	}

	/**
	 * Return the list of possible actions associated with a service request type.
	 *
	 * A list of possible ways to update a service request.
	 * Every action must have a unique name and be associated with a method which can perform the operation.
	 *
	 * @return List of service request actions
	 */
	protected abstract List<ServiceRequestAction> getActions();

	/**
	 * Return a list of supported keys.
	 *
	 * Scan the list of service request actions and return the key with context of each action.
	 * The list of actions is not filtered based on key or any other criteria.
	 *
	 * @return list of actions for a service request
	 */
	@Override
	public List<String> getActionList() {
		ArrayList<String> actions = new ArrayList<String>();

		List<ServiceRequestAction> list = getActions();
		// Keeps the order of getActions; no action is filtered out.
		list.forEach(e->actions.add(e.getKeyWithContext()));
		return actions;
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		List<ServiceRequestAction> list = getActions();
		for (ServiceRequestAction a : list) {
			// First action with a matching key wins, so a later action with the same key is never
			// reached; null when none match.
			if (a.getKey().equals(action.action)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Updates the web form of a service request based on external criteria.
	 */
	public abstract void commitForm();
}
