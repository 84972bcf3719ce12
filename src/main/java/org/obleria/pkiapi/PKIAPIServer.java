package org.obleria.pkiapi;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jdbi.v3.core.Jdbi;
import org.obleria.ejbca.connector.pkidm.servicerequest.ConnectTrustCenterWithEJBCAServiceRequest;
import org.obleria.ejbca.connector.pkidm.servicerequest.EJBCACertificateServiceRequest;
import org.obleria.ejbca.connector.pkidm.subject.EJBCASubject;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryBase;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkidm.subject.SystemSubject;
import org.obleria.pkihsmsrv.HSMService;
import org.obleria.server.jetty.BaseServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PKI API server: the service request API at /api and static content at /.
 */
public class PKIAPIServer extends BaseServer {
	private final Logger logger = LoggerFactory.getLogger(PKIAPIServer.class);

	@Override
	protected void configureContext(ServletContextHandler context) {
		Jdbi jdbi = configureDatabase();
		// Set first, since generators, profiles and actions open their handles through
		// PKIDMContext.getJDBI().
		PKIDMContext.setJDBI(jdbi);

		ServiceRequestFactoryRegistry srRegistry = new ServiceRequestFactoryRegistry();
		srRegistry.setJDBI(jdbi);
		// Only these two service request types and the three subject types below are registered
		// with the factories.
		srRegistry.addServiceRequestFactory(new ServiceRequestFactoryBase(ConnectTrustCenterWithEJBCAServiceRequest.class));
		srRegistry.addServiceRequestFactory(new ServiceRequestFactoryBase(EJBCACertificateServiceRequest.class));
		PKIDMContext.setServiceRequestFactoryRegistry(srRegistry);

		SubjectFactoryRegistry subjectRegistry = new SubjectFactoryRegistry();
		subjectRegistry.setJDBI(jdbi);
		subjectRegistry.addSubjectFactory(new SubjectFactoryBase(SystemSubject.class));
		subjectRegistry.addSubjectFactory(new SubjectFactoryBase(EJBCASubject.class));
		subjectRegistry.addSubjectFactory(new SubjectFactoryBase(EJBCATrustCenter.class));
		PKIDMContext.setSubjectFactoryRegistry(subjectRegistry);

		// EJBCAAction looks up each token of the acting user here by the token's path.
		PKIDMContext.setHSMService(connectTokens());

		ResourceConfig api = new ResourceConfig(ServiceRequestResource.class).register(JacksonFeature.class);
		context.addServlet(new ServletHolder(new ServletContainer(api)), "/api/*");
		context.addServlet(DefaultServlet.class, "/");
	}

	/**
	 * Connects the tokens named in hsm.tokens, each with hsm.NAME.path, hsm.NAME.file (PKCS#12 file
	 * below the user directory), hsm.NAME.pin and optionally hsm.NAME.securesession (default true)
	 * and hsm.NAME.usecounter (default -1, no limit).
	 */
	private HSMService connectTokens() {
		HSMService hsmService = new HSMService();
		String list = config.getProperty("hsm.tokens", "");
		// For example "a, ,b" yields "a", " " and "b". The blank entry is skipped, and names are
		// trimmed before the prefix is built. An unset hsm.tokens gives one empty entry, and so no
		// tokens.
		for (String name : list.split(",")) {
			if (name.isBlank()) {
				continue;
			}
			String prefix = "hsm." + name.trim() + ".";
			String path = config.getProperty(prefix + "path");
			try {
				SmartCardHSMCardService token = SmartCardHSMCardService.load(path, userDir + "/" + config.getProperty(prefix + "file"),
						config.getProperty(prefix + "pin").toCharArray(),
						Boolean.parseBoolean(config.getProperty(prefix + "securesession", "true")),
						Integer.parseInt(config.getProperty(prefix + "usecounter", "-1")));
				hsmService.connect(path, new SmartCardHSMProvider(token));
			} catch (Exception e) {
				logger.error("Could not connect token " + name, e);
			}
		}
		return hsmService;
	}

	public static void main(String[] args) {
		new PKIAPIServer().start(args);
	}
}
