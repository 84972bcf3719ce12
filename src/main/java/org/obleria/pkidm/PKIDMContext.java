/*
 * Static holder for the database access, the HSM service and the two factory registries, written
 * by setters and read from anywhere in the program. Holders, the certificate store and service
 * requests call getJDBI and open one handle per operation, so setJDBI must run before any of them.
 * Until a setter runs, its getter returns null. Each setter replaces the value for every later
 * caller.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

/**
 * Services shared by the whole program, set once by the start.
 */
public class PKIDMContext {

	/**
	 * Callers open a short-lived handle from this inside try-with-resources for each operation.
	 */
	private static Jdbi jdbi;
	private static HSMService hsmService;
	private static ServiceRequestFactoryRegistry serviceRequestFactoryRegistry;
	private static SubjectFactoryRegistry subjectFactoryRegistry;

	public static Jdbi getJDBI() {
		return jdbi;
	}

	public static void setJDBI(Jdbi jdbi) {
		PKIDMContext.jdbi = jdbi;
	}

	public static HSMService getHSMService() {
		return hsmService;
	}

	public static void setHSMService(HSMService hsmService) {
		PKIDMContext.hsmService = hsmService;
	}

	public static ServiceRequestFactoryRegistry getServiceRequestFactoryRegistry() {
		return serviceRequestFactoryRegistry;
	}

	public static void setServiceRequestFactoryRegistry(ServiceRequestFactoryRegistry registry) {
		PKIDMContext.serviceRequestFactoryRegistry = registry;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return subjectFactoryRegistry;
	}

	public static void setSubjectFactoryRegistry(SubjectFactoryRegistry registry) {
		PKIDMContext.subjectFactoryRegistry = registry;
	}
}
