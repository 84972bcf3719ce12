package org.obleria.ejbca.connector.pkidm.servicerequest;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

/**
 * Content of a connect request: the name of the EJBCA subject and the base url of its instance.
 */
public class ConnectTrustCenterWithEJBCAServiceRequestContent implements ServiceRequestContent {

	public String name;
	public String url;

}
