/*
 * Sends the service request's stored PKCS#10 request to EJBCA and imports the certificate that
 * comes back. EJBCAAction.execute finds the acting user's connected token and calls
 * execute(provider) with it. That method first builds the TLS client context from the token, and
 * only then opens the web service port that uses it. The status info is set on the request before
 * EJBCAAction.execute commits it. Any exception thrown here is caught there and committed as a
 * ServiceRequestStateError.
 */
package org.obleria.ejbca.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.ejbca.core.protocol.ws.client.gen.AuthorizationDeniedException_Exception;
import org.ejbca.core.protocol.ws.client.gen.CADoesntExistsException_Exception;
import org.ejbca.core.protocol.ws.client.gen.CertificateResponse;
import org.ejbca.core.protocol.ws.client.gen.EjbcaException_Exception;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.UserDataVOWS;
import org.obleria.ejbca.connector.pkidm.servicerequest.EJBCACertificateRequest;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.action.ServiceRequestActionException;

/**
 * Asks EJBCA for a certificate on the stored PKCS#10 request, with the user data and profiles of
 * the service request, and stores the issued certificate below its CA.
 */
public class EJBCACertificateRequestAction extends EJBCAAction {

	/**
	 * Read reflectively by EJBCAAction.getKey through getField, so it has to stay public and
	 * static.
	 */
	public static final String ACTION = "action.approve";

	private EJBCACertificateRequest sr;

	public EJBCACertificateRequestAction(EJBCACertificateRequest serviceRequest, Long userId) {
		super(serviceRequest, userId);
		this.sr = serviceRequest;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		// Must run before getEjbcaWSPort, which passes on the SSLContext this call creates;
		// without it the port would be built with a null context.
		configureSSL(provider);
		EjbcaWS ejbca = getEjbcaWSPort();

		UserDataVOWS user = new UserDataVOWS();
		user.setUsername(sr.getUsername());
		user.setSubjectDN(sr.getSubjectDN());
		user.setCaName(sr.getCaName());
		user.setEmail(sr.getEmail());
		user.setSubjectAltName(sr.getSubjectAltName());
		user.setEndEntityProfileName(sr.getEndEntityProfileName());
		user.setCertificateProfileName(sr.getCertificateProfileName());
		// The web service takes the request as text, so the DER bytes are Base64 encoded;
		// CERT_REQ_TYPE_PKCS10 in the call below tells EJBCA how to read them.
		String request = Base64.getEncoder().encodeToString(sr.getPKCS10Request());

		try {
			CertificateResponse rsp = ejbca.certificateRequest(user, request, EjbcaWS.CERT_REQ_TYPE_PKCS10, null, EjbcaWS.RESPONSETYPE_CERTIFICATE);
			X509Certificate cert = X509CertificateStore.toX509Certificate(rsp.getData());
			X509CertificateStore.importCertificate(cert, null, true, sr.getId());
			// The serial is written in hex, so serial 255 shows as "ff".
			sr.setStatusInfo("Certificate " + cert.getSerialNumber().toString(16) + " issued by " + user.getCaName() + " for " + cert.getSubjectX500Principal().getName());
		} catch (AuthorizationDeniedException_Exception | CADoesntExistsException_Exception | EjbcaException_Exception | CertificateException e) {
			// Wraps each EJBCA or certificate parsing failure with the request id; the base
			// execute turns it into a FAILED result.
			throw new ServiceRequestActionException("EJBCACertificateRequestAction failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
		}
	}
}
