/*
 * Issues a card-verifiable certificate for a service request, signed with the issuer holder's HSM
 * key. execute runs preFlightCheck and isReady, then issueCertificate, then the postProcess hook,
 * and commits the result to the service request. Subclasses supply issuer, holder and request, and
 * may change the validity, relative authorization and extensions before execute is called. Any
 * exception along the way is logged and committed as an error state, and execute then returns
 * FAILED.
 */
package org.obleria.pkidm.cvc.action;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateEffectiveDate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.eac.cvc.Extensions;
import de.cardcontact.tlv.ObjectIdentifier;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.util.LinkedList;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.cvc.CVCTools;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkidm.signer.HSMSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceRequestAction for issuing or renewing certificates
 *
 */
public abstract class IssueCVCertificateAction<T extends ServiceRequest> implements ServiceRequestAction {

	final private Logger logger = LoggerFactory.getLogger(IssueCVCertificateAction.class);

    protected T serviceRequest;
    
    protected Long issuerId;
	protected Long holderId;
    protected CVCertificateHolder issuer;
    protected CVCertificateHolder holder;
	protected CardVerifiableCertificate request;
	/**
	 * A single zero byte by default; it becomes the relative authorization in the holder
	 * authorization template of the issued certificate.
	 */
	protected byte[] relativeAuthorization = new byte[1];
	/**
	 * Days added to today's date for the expiry, before it is capped at the issuer certificate's
	 * expiry.
	 */
	protected int certificateValidityDays = 2;
	/**
	 * Passed to the generator unchanged, including when null.
	 */
	protected Extensions extensions = null;

	@Override
	public String getKey() {
		return null;
	}

	public IssueCVCertificateAction(T serviceRequest) {
		this.serviceRequest = serviceRequest;
	}
	
	@Override
    public T getServiceRequest() {
		return serviceRequest;
	}

	/**
	 * A hook returning true by default; a subclass returning false makes execute fail before the
	 * signer is checked.
	 */
	public boolean preFlightCheck() {
		return true;
	}

	/**
	 * A missing signer returns false without setting any action info, while a signer that is not
	 * READY records a message on the request.
	 */
	public boolean isReady() {
		CVCSigner signer = issuer.getSigner();
		if (signer == null)
			return false;

		if (signer.getStatus() != HSMSigner.Status.READY) {
			serviceRequest.setActionInfo("Token with signer is not online");
			return false;
		}
		return true;
	}

	/**
	 * Validate the issued certificate against the CVC chain
	 *
	 * @param cvc
	 */
	private void validateCertificate(CardVerifiableCertificate cvc) {
		// The new certificate is put at index 0 of the issuer's chain, so the chain is checked
		// from the new certificate up through its issuers.
		LinkedList<CardVerifiableCertificate> chain = issuer.getCertificateChain();
		chain.add(0, cvc);
		try {
			CVCTools.validateChain(chain);
		} catch (GeneralSecurityException e) {
			// Converted to an unchecked exception, which execute catches and turns into a FAILED
			// result.
			throw new RuntimeException("Certificate chain did not validate. Database inconsistent", e);
		}
	}

	public CardVerifiableCertificate issueCertificate() throws GeneralSecurityException {
		CVCSigner signer = issuer.getSigner();
		// The signer's key must be a PrivateKey, or the cast throws before any certificate is
		// built.
		PrivateKey signingKey = (PrivateKey) signer.getKey();

		CVCertificateGenerator gen = new CVCertificateGenerator(signer.getProvider());

		// The certificate is valid as from now
		CertificateEffectiveDate notBefore = new CertificateEffectiveDate(LocalDate.now());
		gen.setCertificateEffectiveDate(notBefore);

		// Set expiration date, but not beyond the expiration date of the issuer
		// certificate
		LocalDate notAfter = LocalDate.now().plusDays(certificateValidityDays);
		CardVerifiableCertificate issuerCert = issuer.getCurrentCertificate();
		LocalDate issuerNotAfter = issuerCert.getCertificateExpirationDate();
		if (notAfter.isAfter(issuerNotAfter))
			notAfter = issuerNotAfter;
		CertificateExpirationDate cxd = new CertificateExpirationDate(notAfter);
		gen.setCertificateExpirationDate(cxd);

		// Set Certificate Authority Information from the issuer certificate
		CertificationAuthorityReference car = new CertificationAuthorityReference(
					issuerCert.getCertificateHolderReference().toString());
		gen.setCertificationAuthorityReference(car);

		// Certificate holder reference is as requested
		gen.setCertificateHolderReference(request.getCertificateHolderReference());

		// The authorisation OID is from the issuer certificate, the relative
		// authorisation as configured for this action
		ObjectIdentifier oid = issuerCert.getCertificateHolderAuthorizationTemplate().getOID();
		// Only the OID comes from the issuer's template; the authorization bits come from
		// relativeAuthorization.
		CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate(oid,
				relativeAuthorization);
		gen.setCertificateHolderAuthorizationTemplate(chat);

		// Set public key and algorithm OID
		gen.setPublicKey(request.getPublicKey(), issuerCert.getPublicKeyOID());

		// Add extensions if present
		gen.setExtensions(extensions);

		// The signing algorithm follows from the issuer's public key OID, which also tags the new
		// certificate's public key.
		String signAlgo = CardVerifiableCertificate.signAlgoForOID(issuerCert.getPublicKeyOID());
		CVCertificate tlv = gen.generate(signingKey, signAlgo);
		CardVerifiableCertificate cvc = new CardVerifiableCertificate(tlv.getBytes());

		// Validation runs before the certificate is returned, so a certificate that does not chain
		// never reaches postProcess or commit.
		validateCertificate(cvc);

		return cvc;
	}

	/**
	 * A hook for work on the issued certificate; the default returns null, which execute passes to
	 * commit as the content.
	 */
	protected ServiceRequestStateContent postProcess(CardVerifiableCertificate cert) throws Exception {
		return null;
	}

	@Override
	public JSONActionResult execute() {

		try {
			// The || short-circuits, so isReady is not called when preFlightCheck returns false.
			if (!preFlightCheck() || !isReady()) {
				throw new ServiceRequestActionException("Precondition for service request not fulfilled");
			}
			CardVerifiableCertificate cert = issueCertificate();
			ServiceRequestStateContent content = postProcess(cert);
			serviceRequest.commit(content);
		} catch (Exception e) {
			logger.error("Certificate issuing failed" , e);
			serviceRequest.setStatusInfo("Certification failed");
			// The exception message is both committed as the error state and returned in the
			// FAILED result.
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Certificate issued");
	}

}
