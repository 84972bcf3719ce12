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
 * Generic Action class to issue a new certificate in response to a service request.
 *
 * @param <T> Type of the service request.
 */
public abstract class IssueCVCertificateAction<T extends ServiceRequest> implements ServiceRequestAction {
	private final Logger logger = LoggerFactory.getLogger(IssueCVCertificateAction.class);

	protected T serviceRequest;

	protected Long issuerId;
	protected Long holderId;
	protected CVCertificateHolder issuer;
	protected CVCertificateHolder holder;
	protected CardVerifiableCertificate request;

	/**
	 * Single-byte authorization bits placed into the issued CHAT together with the issuer's CHAT
	 * OID; subclasses set the actual value.
	 */
	protected byte[] relativeAuthorization = new byte[1];
	/**
	 * Counted in days from today, then cut back to the issuer's expiration date in
	 * issueCertificate.
	 */
	protected int certificateValidityDays = 2;
	protected Extensions extensions = null;

	/**
	 * Constructor for IssueCVCertificateAction.
	 *
	 * @param serviceRequest request to process
	 */
	public IssueCVCertificateAction(T serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	/**
	 * By default, no key is required to guard access to this action.
	 * @return null
	 */
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public T getServiceRequest() {
		return serviceRequest;
	}

	/**
	 * Checks if operation is possible.
	 *
	 * This defaults to true.
	 *
	 * @return true, when operation is possible.
	 */
	public boolean preFlightCheck() {
		return true;
	}

	/**
	 * Checks whether the issuers signer is ready.
	 *
	 * @return true if the signer is ready.
	 */
	public boolean isReady() {
		CVCSigner signer = issuer.getSigner();

		if(signer == null) {
			return false;
		}

		// Only READY passes; OFFLINE, ONLINE, CHANGED and EXPIRED all make execute fail its
		// precondition.
		return signer.getStatus() == HSMSigner.Status.READY;

	}

	/**
	 * Validates the certificate chain of the newly issued certificate.
	 */
	private void validateCertificate(CardVerifiableCertificate cvc) {
		LinkedList<CardVerifiableCertificate> chain = issuer.getCertificateChain();

		// The new certificate goes first so the chain runs from the leaf up through the issuer's
		// certificates.
		chain.add(0, cvc);

		try {
			CVCTools.validateChain(chain);
		}
		catch (GeneralSecurityException e) {
			// Rethrown unchecked; execute catches it and commits an error state instead of the
			// certificate.
			throw new RuntimeException("Certificate chain did not validate. Database inconsistent", e);
		}
	}

	/**
	 * Performs the actual certificate generation.
	 *
	 * @param request to perform certificate generation for.
	 * @return certificate with generated public key
	 * @throws GeneralSecurityException in case of any cryptography error
	 */
	public CardVerifiableCertificate issueCertificate(CardVerifiableCertificate request) throws GeneralSecurityException {

		CVCSigner signer = issuer.getSigner();

		PrivateKey signingKey = (PrivateKey) signer.getKey();

		CVCertificateGenerator gen = new CVCertificateGenerator(signer.getProvider());

		CertificateEffectiveDate notBefore = new CertificateEffectiveDate(LocalDate.now());
		gen.setCertificateEffectiveDate(notBefore);

		// Certificate must not outlive the issuer's certificate
		LocalDate notAfter = LocalDate.now().plusDays(certificateValidityDays);
		CardVerifiableCertificate issuerCert = issuer.getCurrentCertificate();
		LocalDate issuerNotAfter = issuerCert.getCertificateExpirationDate();
		// With 2 validity days and an issuer expiring tomorrow, the new certificate also expires
		// tomorrow.
		if (notAfter.isAfter(issuerNotAfter)) {
			notAfter = issuerNotAfter;
		}
		CertificateExpirationDate cxd = new CertificateExpirationDate(notAfter);
		gen.setCertificateExpirationDate(cxd);

		// The issuer's holder reference becomes the authority reference, linking the new
		// certificate to the issuer's key.
		CertificationAuthorityReference car = new CertificationAuthorityReference(issuerCert.getCertificateHolderReference().toString());
		gen.setCertificationAuthorityReference(car);

		gen.setCertificateHolderReference(request.getCertificateHolderReference());

		ObjectIdentifier oid = issuerCert.getCertificateHolderAuthorizationTemplate().getOID();
		CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate(oid, relativeAuthorization);
		gen.setCertificateHolderAuthorizationTemplate(chat);

		// The request's key is tagged with the issuer's key OID, and the signature algorithm below
		// comes from the same OID.
		gen.setPublicKey(request.getPublicKey(), issuerCert.getPublicKeyOID());

		// May be null, which is the default.
		gen.setExtensions(extensions);

		String signAlgo = CardVerifiableCertificate.signAlgoForOID(issuerCert.getPublicKeyOID());

		CVCertificate tlv = gen.generate(signingKey, signAlgo);

		CardVerifiableCertificate cvc = new CardVerifiableCertificate(tlv.getBytes());
		// Throws on a chain that fails to validate, so an invalid certificate is never returned or
		// committed.
		validateCertificate(cvc);

		return cvc;
	}

	/**
	 * Default to do nothing.
	 *
	 * @param cert the certificate issued
	 * @return content to commit, null by default
	 */
	protected ServiceRequestStateContent postProcess(CardVerifiableCertificate cert) throws Exception {
		return null;
	}

	@Override
	public JSONActionResult execute() {

		try {
			// Short-circuit: isReady, which queries the HSM, runs only when preFlightCheck passes.
			if (!preFlightCheck() || ! isReady()) {
				throw new ServiceRequestActionException("Precondition for service request not fulfilled");
			}

			CardVerifiableCertificate cert = issueCertificate(request);

			ServiceRequestStateContent content = postProcess(cert);

			// content is null unless a subclass overrides postProcess.
			serviceRequest.commit(content);
		}
		catch (Exception e) {
			logger.error("Certificate issuing failed", e);
			serviceRequest.setStatusInfo("Certification failed");
			// The exception message may be null and is passed on unchanged.
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
		}

		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Certificate issued");
	}
}
