/*
 * Supplies the data a certificate request to EJBCA needs, drawing on three stores. Username,
 * subject DN, email and subject alt name come straight from the stored content. The signer profile
 * found by signerProfileId gives the end entity and certificate profile names. The CA name is the
 * CN of that profile holder's DN. The PKCS#10 bytes are read from the request row named by
 * requestId. Profile, EJBCA subject, trust center and content are each looked up once and cached.
 * The EJBCA subject is reached through the profile holder's subject id, so the profile must
 * resolve before the url can.
 */
package org.obleria.ejbca.connector.pkidm.servicerequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.ejbca.connector.pkidm.action.EJBCACertificateRequestAction;
import org.obleria.ejbca.connector.pkidm.signer.EJBCAProfile;
import org.obleria.ejbca.connector.pkidm.subject.EJBCASubject;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidb.dao.RequestDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.RequestDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;

public class EJBCACertificateServiceRequest extends ServiceRequestBase implements EJBCACertificateRequest {
	public static final String PROCESS = "EJBCACertificateServiceRequest";

	private EJBCACertificateServiceRequestContent content;
	private EJBCAProfile profile;
	private EJBCASubject ejbcaSubject;
	private EJBCATrustCenter tc;

	public EJBCACertificateServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals(EJBCACertificateRequestAction.ACTION)) {
			// Only EJBCACertificateRequestAction.ACTION is handled; other actions return null.
			return new EJBCACertificateRequestAction(this, action.user);
		}
		return null;
	}

	/**
	 * No WS_PATH is appended here, because ImportProfilesAction stores the already completed WSDL
	 * url in the subject it creates.
	 */
	@Override
	public String getEJBCAURL() {
		// the EJBCA subject holds the url of the web service WSDL
		return this.getSubject().getContent().url;
	}

	@Override
	public String getUsername() {
		// The common name doubles as the EJBCA username.
		return this.getContent().commonName;
	}

	@Override
	public String getSubjectDN() {
		return this.getContent().subjectDN;
	}

	@Override
	public String getCaName() {
		// Example: a holder name "CN=Issuing CA,O=Org" gives "Issuing CA"; a DN with no CN, or
		// with two, throws instead.
		String dn = this.getProfile().getHolder().getName();
		X500Name xn = new X500Name(dn);
		RDN[] cn = xn.getRDNs(BCStyle.CN);
		if (cn.length != 1) {
			throw new RuntimeException("DN contains unexpected number of CN objects (#" + cn.length + ")");
		}
		ASN1Encodable value = cn[0].getFirst().getValue();
		return IETFUtils.valueToString(value);
	}

	@Override
	public String getEmail() {
		return this.getContent().email;
	}

	@Override
	public String getSubjectAltName() {
		return this.getContent().subjectAltName;
	}

	@Override
	public String getEndEntityProfileName() {
		return this.getProfile().getContent().eepName;
	}

	@Override
	public String getCertificateProfileName() {
		return this.getProfile().getContent().cpName;
	}

	@Override
	public byte[] getPKCS10Request() {
		// Read from the database on every call; the request is not cached like the profile.
		return this.getRequest().getBytes();
	}

	private RequestDTO getRequest() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			RequestDAO requestDAO = handle.attach(RequestDAO.class);
			return requestDAO.getRequest(this.getContent().requestId);
		}
	}

	@Override
	public EJBCACertificateServiceRequestContent getContent() {
		if (this.content == null) {
			this.content = this.getContentView(EJBCACertificateServiceRequestContent.class);
		}
		return this.content;
	}

	/**
	 * One handle is opened for the lookup and closed before the profile is used.
	 */
	private EJBCAProfile getProfile() {
		if (this.profile == null) {
			Jdbi jdbi = PKIDMContext.getJDBI();
			try (Handle handle = jdbi.open()) {
				SignerDAO dao = handle.attach(SignerDAO.class);
				SignerDTO dto = dao.getSigner(this.getContent().signerProfileId);
				this.profile = new EJBCAProfile(dto);
			}
		}
		return this.profile;
	}

	private EJBCATrustCenter getTrustCenter() {
		if (this.tc == null) {
			Long tId = this.getRecipientId();
			this.tc = PKIDMContext.getSubjectFactoryRegistry().getById(tId, EJBCATrustCenter.class);
		}
		return this.tc;
	}

	private EJBCASubject getSubject() {
		if (this.ejbcaSubject == null) {
			// The holder's subject id points at the EJBCA subject, since the CA certificate was
			// imported with that subject as its reference.
			Long ejbcaSubjectId = this.getProfile().getHolder().getSubjectId();
			SubjectFactoryRegistry subFactory = PKIDMContext.getSubjectFactoryRegistry();
			this.ejbcaSubject = subFactory.getById(ejbcaSubjectId, EJBCASubject.class);
		}
		return this.ejbcaSubject;
	}
}
