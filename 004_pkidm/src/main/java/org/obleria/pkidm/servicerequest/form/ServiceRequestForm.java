package org.obleria.pkidm.servicerequest.form;

public interface ServiceRequestForm {
	/**
	 * Builds the form shown for the given recipient.
	 */
	public Form getForm(Long recipientId);
}
