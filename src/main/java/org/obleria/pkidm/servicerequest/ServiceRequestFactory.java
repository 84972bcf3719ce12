/*
 * Builds service request objects from stored DTOs for the one process name that getProcess
 * reports.
 */
package org.obleria.pkidm.servicerequest;

import org.obleria.pkidb.dto.ServiceRequestDTO;

public  interface ServiceRequestFactory {
	public String getProcess();
	public ServiceRequest getByDTO (ServiceRequestDTO dto);
}
