/*
 * Maps process names to factories and turns stored service requests into typed objects. A factory
 * is registered under an explicit process name or its own, and a later one replaces an earlier one
 * with a warning. getByDTO looks up the factory for the DTO's process and delegates to it. getById
 * first loads the DTO through JDBI, so setJDBI must have been called before it.
 */
package org.obleria.pkidm.servicerequest;

import java.util.HashMap;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestFactoryRegistry {
	
	final Logger logger = LoggerFactory.getLogger(ServiceRequestFactoryRegistry.class);
	private Jdbi jdbi;
	HashMap<String, ServiceRequestFactory> registry;
	

	public ServiceRequestFactoryRegistry() {
		registry = new HashMap<String, ServiceRequestFactory>();
	}
	
	
	public void setJDBI (Jdbi jdbi) {
		this.jdbi = jdbi;
	}
	
	public void addServiceRequestFactory(String process, ServiceRequestFactory factory) {
		if (registry.containsKey(process)) {
			logger.warn("Overwriting factory "+registry.get(process)+" for "+process+" with "+factory);
		}
		registry.put(process, factory);
	}
	
	public void addServiceRequestFactory(ServiceRequestFactory factory) {
		addServiceRequestFactory(factory.getProcess(), factory);
	}
	
	/**
	 * Returns null, after logging a warning, when no factory is registered for the process.
	 */
	public ServiceRequestFactory getFactoryForProcess(String process) {
		if (!registry.containsKey(process)) {
			logger.warn("No factory found for process "+process);
		}
		return registry.get(process);
	}
	
	/**
	 * Checks the same conditions as getByDTO but answers false instead of throwing; an unknown
	 * process still logs a warning.
	 */
	public boolean isSupported(ServiceRequestDTO dto) {
		String process = dto.getProcess();
		if (process == null) return false;
		ServiceRequestFactory factory = getFactoryForProcess(process);
		if (factory == null) return false;
		return true;
	}
	
	public ServiceRequest getByDTO(ServiceRequestDTO dto) {
		String process = dto.getProcess();
		if (process == null) throw new RuntimeException("process can not be null");
		ServiceRequestFactory factory = getFactoryForProcess(process);
		if (factory == null) throw new RuntimeException("No factory found for "+process);
		return factory.getByDTO(dto);
	}

	
	/**
	 * The handle is closed before the DTO is converted. An id with no row throws, and a request of
	 * another class than type fails in cast with ClassCastException.
	 */
	public<T extends ServiceRequest> T getById (Long id, Class<T> type) {
		ServiceRequestDTO dto;
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dto = dao.getServiceRequest(id);
		}
		
		if (dto == null) throw new RuntimeException("ServiceRequest with id "+id + " not found");
		
		return type.cast(getByDTO(dto));
		
		
	}
	
	
	
}
