/*
 * Service request linking a trust center to an EJBCA instance: its form collects the subject name
 * and instance url, and its actions build an ImportProfilesAction from them. The content view is
 * loaded once and cached, so the form, commitForm, validateCreation and getEJBCAURL all read and
 * write the same object. getForm must run on an instance before commitForm, because it is the only
 * place the two input fields are created. validateCreation needs the recipient to resolve as an
 * EJBCATrustCenter. It also needs a non-empty name and url.
 */
package org.obleria.ejbca.connector.pkidm.servicerequest;

import java.util.List;

import org.obleria.ejbca.connector.pkidm.action.ImportProfilesAction;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.form.InputField;
import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.form.StringInputField;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestWithFormBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service request connecting a trust center with an EJBCA instance
 */
public class ConnectTrustCenterWithEJBCAServiceRequest extends ServiceRequestWithFormBase implements EJBCAServiceRequest, ServiceRequestCreationValidator {
	final Logger logger = LoggerFactory.getLogger(ConnectTrustCenterWithEJBCAServiceRequest.class);

	public static final String PROCESS = "ConnectTrustCenterWithEJBCAServiceRequest";

	private ConnectTrustCenterWithEJBCAServiceRequestContent content;
	private StringInputField nameField;
	private StringInputField urlField;

	public ConnectTrustCenterWithEJBCAServiceRequest(ServiceRequestDTO dto) {
		super(dto);

	}


	/**
	 * gets the trust center that is the recipient of this service request
	 *
	 * @return the trust center
	 */
	public EJBCATrustCenter getTrustCenter() {
		Long tId = getRecipientId();
		return PKIDMContext.getSubjectFactoryRegistry().getById(tId, EJBCATrustCenter.class);
	}

	@Override
	public ConnectTrustCenterWithEJBCAServiceRequestContent getContent() {
		// Cached on first use, so the values commitForm writes are the ones commit persists.
		if(this.content == null) {
			this.content = this.getContentView(ConnectTrustCenterWithEJBCAServiceRequestContent.class);
		}
		return this.content;
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		// Only the import profiles action is recognised; any other action string yields null.
		if(action.action.equals(ImportProfilesAction.ACTION)) {
			// The acting user from the JSON action is passed, unlike getActions, which uses this
			// request's userId.
			return new ImportProfilesAction(this, action.user, getContent().name, this.getTrustCenter());
		}
		return null;
	}

	/**
	 * The form holds the name of the EJBCA subject and the url of the instance, both required.
	 */
	@Override
	public Form getForm() {
		// Built once; nameField and urlField are assigned only here, so they stay null until this
		// has run.
		if (form == null) {
			nameField = new StringInputField("name", "Name", InputField.TYPE_TEXT, 40, true, getContent().name, true, null, 250, null);
			urlField = new StringInputField("url", "URL", InputField.TYPE_TEXT, 80, true, getContent().url, true, null, 1000, null);
			Section section = new Section();
			section.fields.add(nameField);
			section.fields.add(urlField);
			form = new Form();
			form.sections.add(section);
		}
		return form;
	}

	@Override
	public void commitForm() {
		// Copies the field values into the cached content; requires getForm to have been called
		// first.
		getContent().name = nameField.value;
		getContent().url = urlField.value;
		commit(null);
	}

	@Override
	protected List<ServiceRequestAction> getActions() {
		return List.of(new ImportProfilesAction(this, userId, getContent().name, getTrustCenter()));
	}

	/**
	 * The recipient must be a trust center, and name and url must be given.
	 */
	@Override
	public boolean validateCreation() {
		try {
			// A lookup that fails with a RuntimeException is reported as the recipient not being a
			// trust center.
			getTrustCenter();
		} catch (RuntimeException e) {
			setStatusInfo("Recipient " + getRecipientId() + " is not a trust center");
			return false;
		}
		// Empty strings are rejected as well as null, so a name of "" fails just like a missing
		// one.
		if (getContent().name == null || getContent().name.isEmpty() || getContent().url == null || getContent().url.isEmpty()) {
			setStatusInfo("Name and url of the EJBCA instance are required");
			return false;
		}
		return true;
	}

	@Override
	public String getEJBCAURL() {
		// The stored url should have no trailing slash, since WS_PATH already begins with one.
		String url = this.getContent().url;
		// append the path of the EJBCA web service WSDL
		url += WS_PATH;
		return url;
	}
}
