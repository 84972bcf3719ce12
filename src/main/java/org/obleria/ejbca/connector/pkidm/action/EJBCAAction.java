package org.obleria.ejbca.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.jdbi.v3.core.Handle;
import org.obleria.ejbca.connector.pkidm.servicerequest.EJBCAServiceRequest;
import org.obleria.pkicard.ServiceRequestCardAction;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.json.JSONCardActionStatus;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action that talks to the EJBCA instance of its service request, authenticated with the key
 * on the acting user's token. The subclass names its key in a static field ACTION.
 */
public abstract class EJBCAAction implements ServiceRequestCardAction {
	private final Logger logger = LoggerFactory.getLogger(EJBCAAction.class);

	private EJBCAServiceRequest serviceRequest;
	private Long actingUserId;
	private SSLContext sslContext;
	private JSONCardActionStatus status = new JSONCardActionStatus(JSONCardActionStatus.States.PENDING);

	protected EJBCAAction(EJBCAServiceRequest serviceRequest, Long actingUserId) {
		this.serviceRequest = serviceRequest;
		this.actingUserId = actingUserId;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	@Override
	public String getKey() {
		try {
			return getClass().getField("ACTION").get(null).toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can not locate ACTION field in class", e);
		}
	}

	@Override
	public JSONCardActionStatus getStatus() {
		return status;
	}

	/**
	 * Runs the action on the acting user's connected token. On success the request is committed
	 * and its status info reported; a failure commits a ServiceRequestStateError.
	 */
	@Override
	public JSONActionResult execute() {
		try {
			SmartCardHSMProvider provider = getProvider();
			status = new JSONCardActionStatus(JSONCardActionStatus.States.RUNNING);
			execute(provider);
			serviceRequest.commit(null);
			String info = serviceRequest.getDTO().getState();
			status = new JSONCardActionStatus(JSONCardActionStatus.States.OK, info);
			return new JSONActionResult(ServiceRequestActionStates.COMPLETED, info);
		} catch (Exception e) {
			logger.error("Action " + getKey() + " failed", e);
			status = new JSONCardActionStatus(JSONCardActionStatus.States.FAILED, e.getMessage());
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}
	}

	/**
	 * The first of the acting user's tokens that is connected.
	 */
	private SmartCardHSMProvider getProvider() {
		List<TokenDTO> tokens;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			tokens = handle.attach(TokenDAO.class).getTokenList(actingUserId);
		}
		for (TokenDTO token : tokens) {
			SmartCardHSMProvider provider = PKIDMContext.getHSMService().getProvider(token.getPath());
			if (provider != null) {
				return provider;
			}
		}
		throw new ServiceRequestActionException("No connected token for user " + actingUserId);
	}

	/**
	 * Builds the TLS client context from the keys and certificates on the token.
	 */
	protected void configureSSL(SmartCardHSMProvider provider) {
		try {
			KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null, null);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, null);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException | IOException e) {
			throw new ServiceRequestActionException("TLS client configuration failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Connects to the EJBCA web service of the service request over the TLS client context.
	 */
	protected EjbcaWS getEjbcaWSPort() {
		try {
			return new EjbcaWSService(new URL(serviceRequest.getEJBCAURL()), sslContext).getEjbcaWSPort();
		} catch (MalformedURLException e) {
			throw new ServiceRequestActionException("Invalid EJBCA URL: " + e.getMessage(), e);
		}
	}
}
