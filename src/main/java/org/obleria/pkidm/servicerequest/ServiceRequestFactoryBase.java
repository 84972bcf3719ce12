/*
 * Reflective factory that builds one ServiceRequest class from a DTO. The process name is read
 * once, when the factory is constructed, from a public PROCESS field on that class, so a class
 * without one fails at construction. Each getByDTO call invokes the class's constructor that takes
 * a ServiceRequestDTO.
 */
package org.obleria.pkidm.servicerequest;

import java.lang.reflect.InvocationTargetException;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestFactoryBase implements ServiceRequestFactory {
	final Logger logger = LoggerFactory.getLogger(ServiceRequestFactoryBase.class);
	Class<? extends ServiceRequest> clazz;
	String process;
	
	public ServiceRequestFactoryBase(Class<? extends ServiceRequest> clazz) {
		this.clazz = clazz;
		try {
			// Field.get ignores its argument for a static field, while an instance field raises
			// IllegalArgumentException, which becomes the RuntimeException below.
			process = clazz.getField("PROCESS").get(clazz).toString();
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			throw new RuntimeException("Can not locate PROCESS field in class", e);
		}
	}

	@Override
	public String getProcess() {
		return process;
	}

	@Override
	public ServiceRequest getByDTO(ServiceRequestDTO dto) {
		
		ServiceRequest sr;
		try {
			// Every reflection failure, including an exception thrown inside the constructor, is
			// logged and rethrown unchecked.
			sr = clazz.getDeclaredConstructor(ServiceRequestDTO.class).newInstance(dto);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			logger.error("Failed to construct service request object", e);
			throw new RuntimeException("Failed to construct service request object", e);
		}
		

		
		
		return sr;

		
	}
	

	

}
