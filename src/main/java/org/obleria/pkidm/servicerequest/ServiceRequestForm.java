package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequestForm {
	/**
	 * Builds the form shown for this service request.
	 */
	public Form getForm();

	/**
	 * Applies the arguments of the action to the form; false when a field rejects its input.
	 */
	public boolean processForm(JSONAction data);
}
