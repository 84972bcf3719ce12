package org.obleria.ejbca.connector.pkidm.servicerequest;

import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Any service request which must interact with the EJBCA instance must implement this interface.
 *
 */
public interface EJBCAServiceRequest extends ServiceRequest {
	public static final String WS_PATH = "/ejbcaws/ejbcaws?wsdl";

	String getEJBCAURL();
}
