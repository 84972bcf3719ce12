package org.obleria.ejbca.connector.pkidm.servicerequest;

import org.obleria.ejbca.connector.pkidm.action.ImportProfilesAction;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service request connecting a trust center with an EJBCA instance
 */
public class ConnectTrustCenterWithEJBCAServiceRequest extends ServiceRequestBase implements EJBCAServiceRequest {
	final Logger logger = LoggerFactory.getLogger(ConnectTrustCenterWithEJBCAServiceRequest.class);

	public static final String PROCESS = "ConnectTrustCenterWithEJBCAServiceRequest";

	private ConnectTrustCenterWithEJBCAServiceRequestContent content;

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
		if(this.content == null) {
			this.content = this.getContentView(ConnectTrustCenterWithEJBCAServiceRequestContent.class);
		}
		return this.content;
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		if(action.action.equals(ImportProfilesAction.ACTION)) {
			return new ImportProfilesAction(this, action.user, getContent().name, this.getTrustCenter());
		}
		return null;
	}

	@Override
	public String getEJBCAURL() {
		String url = this.getContent().url;
		// append the path of the EJBCA web service WSDL
		url += WS_PATH;
		return url;
	}
}
