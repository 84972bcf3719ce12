package org.obleria.ejbca.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ejbca.core.protocol.ws.client.gen.AuthorizationDeniedException_Exception;
import org.ejbca.core.protocol.ws.client.gen.CADoesntExistsException_Exception;
import org.ejbca.core.protocol.ws.client.gen.Certificate;
import org.ejbca.core.protocol.ws.client.gen.EjbcaException_Exception;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.NameAndId;
import org.ejbca.core.protocol.ws.client.gen.UnknownProfileTypeException_Exception;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.ejbca.connector.pkidm.servicerequest.EJBCAServiceRequest;
import org.obleria.ejbca.connector.pkidm.signer.EJBCAProfile;
import org.obleria.ejbca.connector.pkidm.signer.EJBCAProfileContent;
import org.obleria.ejbca.connector.pkidm.signer.EJBCAProfileGenerator;
import org.obleria.ejbca.connector.pkidm.subject.EJBCASubject;
import org.obleria.ejbca.connector.pkidm.subject.EJBCASubjectContent;
import org.obleria.ejbca.connector.pkidm.subject.EJBCASubjectGenerator;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.RoleDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Import the defined EEPs from the EJBCA instance, see {@link #importProfile()}. The data is read from the EJBCA server
 * and stored in the PKIDM database.
 * <p>
 * For each EEP a role is created, name will be "[Name of EJBCA subject]/eep/[EEP Name]"
 *
 */
public class ImportProfilesAction extends EJBCAAction {
	final Logger logger = LoggerFactory.getLogger(ImportProfilesAction.class);

	private EJBCAServiceRequest sr;
	private Long userId;
	private String name;
	private EJBCATrustCenter tc;

	public static final String ACTION = "action.importprofiles";

	public ImportProfilesAction(EJBCAServiceRequest serviceRequest, Long userId, String name,
			EJBCATrustCenter trustCenter) {
		super(serviceRequest, userId);
		this.sr = serviceRequest;
		this.userId = userId;
		this.name = name;
		this.tc = trustCenter;
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		configureSSL(provider);
		importProfile();
	}

	/**
	 * Import the following information
	 * <ul>
	 * <li>EEPs: A role for the EEP is assigned to the acting user
	 * <ul>
	 * <li>CAs
	 * <ul>
	 * <li>CA certificates (SubjectId link to EJBCA subject) (using {@link X509CertificateStore})</li>
	 * <li>Certificate Profiles (using {@link EJBCAProfileGenerator} and {@link EJBCAProfileContent})</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * </ul>
	 */
	private void importProfile() {
		// Get connection to EJBCA server using the EJBCA WS interface
		EjbcaWS ejbca = this.getEjbcaWSPort();
		// get the EJBCA subject, creating it if not yet available
		EJBCASubject subject = this.getSubject();
		try {
			// An EEP encapsulates acceptable user data for end entities belonging to that certificate profile
			List<NameAndId> eeps = ejbca.getAuthorizedEndEntityProfiles();
			for (NameAndId eep : eeps) {
				System.out.println("Authorized End Entity Profile ID: " + eep.getId() + ", Name:" + eep.getName());
				// create a role for the EEP and assign it to the acting user
				String eepRoleName = subject.getName() + "/eep/" + eep.getName();
				long roleId = createRole(eepRoleName, sr.getId(), userId);

				// CAs available for the EEP
				List<NameAndId> cas = ejbca.getAvailableCAsInProfile(eep.getId());
				for (NameAndId ca : cas) {
					System.out.println("CA ID: " + ca.getId() + ", Name:" + ca.getName());

					// A chain consists of a CA certificate and higher level CA certificate if necessary
					List<Certificate> chain = ejbca.getLastCAChain(ca.getName());
					CertificateDTO caCert = this.importCertificateChain(chain, subject.getId());

					// A certificate profile encapsulates the contents of the certificate.
					List<NameAndId> cps = ejbca.getAvailableCertificateProfiles(eep.getId());
					for (NameAndId cp : cps) {
						System.out.println("Certificate Profile ID: " + cp.getId() + ", Name:" + cp.getName());

						EJBCAProfileContent content = new EJBCAProfileContent();
						// EEP specific
						content.eepName = eep.getName();
						content.eepId = eep.getId();
						content.eepRoleId = roleId;
						// CP specific
						content.cpName = cp.getName();
						content.cpId = cp.getId();
						// parse XML and extract used key parameters
						byte[] p = ejbca.getProfile(cp.getId(), "cp");
						this.copyCertificatePolicy(p, content);

						// EJBCA profile X (EEP / CP pair)
						String profileName = content.eepName + "/" + content.cpName;

						Jdbi jdbi = PKIDMContext.getJDBI();
						SignerDTO dto = null;
						// Check if signer profile is already available
						try (Handle handle = jdbi.open()) {
							SignerDAO dao = handle.attach(SignerDAO.class);
							dto = dao.getSignerByHolderAndName(caCert.getHolderId(), profileName);
						}

						if (dto != null) {
							// signer profile already available
							EJBCAProfile profile = new EJBCAProfile(dto);
							profile.setContent(content);
							profile.commit();
							sr.setStatusInfo("EJBCA Profile updated");
						} else {
							// new signer profile must be create
							EJBCAProfileGenerator gen = new EJBCAProfileGenerator(caCert.getHolderId(), profileName);
							gen.setContent(content);
							gen.generate();
							sr.setStatusInfo("EJBCA Profile created");
						}
					}
				}
			}
		} catch (AuthorizationDeniedException_Exception | EjbcaException_Exception
				| UnknownProfileTypeException_Exception | CADoesntExistsException_Exception | CertificateException
				| InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new ServiceRequestActionException(
					"ImportProfilesAction failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
		}
	}

	/**
	 * get the EJBCA subject. If the subject is not available, than a new one will be created.
	 *
	 * @return the EJBCA subject
	 */
	private EJBCASubject getSubject() {
		// Get the local copy of the EJBCA subject
		SubjectFactoryRegistry subFactory = PKIDMContext.getSubjectFactoryRegistry();
		EJBCASubject subject = null;
		try {
			subject = subFactory.getByName(this.name, EJBCASubject.TYPE, EJBCASubject.class);
		} catch (RuntimeException e) {
			logger.info("Subject not found", e);
		}
		// if not available, than create one
		if (subject == null) {
			subject = this.createSubject();
		}
		return subject;
	}

	/**
	 * creates a new EJBCA subject for the current service request and registers it with the trust center
	 *
	 * @return the created EJBCA subject
	 */
	private EJBCASubject createSubject() {
		EJBCASubjectGenerator gen = new EJBCASubjectGenerator(this.name, sr.getId(),
				tc.getOperatorRoleId());
		EJBCASubjectContent content = new EJBCASubjectContent();
		content.url = sr.getEJBCAURL();
		gen.setContent(content);
		EJBCASubject subject = gen.generate();

		tc.getEjbcaSubjectIds().add(subject.getId());
		tc.commit();
		return subject;
	}

	/**
	 * create the role if not available and returns the role ID. The returned role is assigned to the given subject.
	 *
	 * @param name
	 *            Role name to create
	 * @param srId
	 *            Service request ID
	 * @param subjectId
	 *            Subject that will have the role with name
	 * @return The role ID of the assigned role
	 */
	private long createRole(String name, long srId, long subjectId) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			RoleDAO roleDAO = handle.attach(RoleDAO.class);
			RoleDTO role = roleDAO.getRole(name);
			Long roleId;
			if (role == null) {
				role = new RoleDTO();
				role.setName(name);
				roleId = roleDAO.insert(role);
			} else {
				roleId = role.getId();
			}

			AssignedRoleDTO assignedRole = roleDAO.getAssignedRole(subjectId, roleId);
			if (assignedRole == null) {
				assignedRole = new AssignedRoleDTO();
				assignedRole.setRoleId(roleId);
				assignedRole.setServiceRequestId(srId);
				assignedRole.setSubjectId(subjectId);
				roleDAO.insert(assignedRole);
			}

			return roleId;
		}
	}

	private CertificateDTO importCertificateChain(List<Certificate> chain, long subjectId)
			throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			SignatureException {
		X509Certificate[] certs = new X509Certificate[chain.size()];
		CertificateDTO certDTO = null;
		for (int i = certs.length - 1; i >= 0; i--) {
			X509Certificate certificate = X509CertificateStore.toX509Certificate(chain.get(i).getCertificateData());
			logger.debug(certificate.toString());
			PublicKey verificationKey;
			if (i == certs.length - 1) {
				verificationKey = certificate.getPublicKey();
			} else {
				verificationKey = certs[i + 1].getPublicKey();
			}
			certificate.verify(verificationKey);
			Long subjectRef = null;
			if (i == 0) {
				subjectRef = subjectId;
			}
			certDTO = X509CertificateStore.importCertificate(certificate, subjectRef, true, sr.getId());
			certs[i] = certificate;
		}
		return certDTO;
	}

	private void copyCertificatePolicy(byte[] encodedCertificatePolicy, EJBCAProfileContent content) {
		ByteArrayInputStream bis;
		try {
			bis = new ByteArrayInputStream(encodedCertificatePolicy);
			// the profile is an XMLEncoder document, read as plain XML: see decodeProfileValue
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Node n = dbf.newDocumentBuilder().parse(bis).getDocumentElement().getFirstChild();
			while (!(n instanceof Element)) {
				n = n.getNextSibling();
			}
			Object o = decodeProfileValue((Element) n);
			if (o instanceof LinkedHashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> hm = (LinkedHashMap<String, Object>) o;
				// extract only the policy which can be handled
				content.availablekeyalgorithms = (ArrayList<String>) hm.get("availablekeyalgorithms");
				content.availableeccurves = (ArrayList<String>) hm.get("availableeccurves");
				content.availablebitlengths = (ArrayList<Long>) hm.get("availablebitlengths");
			}
		} catch (Exception e) {
			throw new ServiceRequestActionException(
					"ImportProfilesAction failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
		}
	}

	/**
	 * Decodes one value of an XMLEncoder document without creating the classes or calling the methods that it
	 * names: strings, int, long and boolean values, and LinkedHashMap or ArrayList objects filled by put or add.
	 * Any other element decodes to null.
	 */
	@SuppressWarnings("unchecked")
	private static Object decodeProfileValue(Element e) {
		switch (e.getTagName()) {
		case "string":
			return e.getTextContent();
		case "int":
			return Integer.valueOf(e.getTextContent());
		case "long":
			return Long.valueOf(e.getTextContent());
		case "boolean":
			return Boolean.valueOf(e.getTextContent());
		case "object":
			Object o = switch (e.getAttribute("class")) {
			case "java.util.LinkedHashMap" -> new LinkedHashMap<Object, Object>();
			case "java.util.ArrayList" -> new ArrayList<Object>();
			default -> null;
			};
			for (Node n = e.getFirstChild(); n != null && o != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !((Element) n).getTagName().equals("void")) {
					continue;
				}
				List<Object> args = new ArrayList<>();
				for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
					if (a instanceof Element) {
						args.add(decodeProfileValue((Element) a));
					}
				}
				String method = ((Element) n).getAttribute("method");
				if (o instanceof Map && method.equals("put") && args.size() == 2) {
					((Map<Object, Object>) o).put(args.get(0), args.get(1));
				} else if (o instanceof List && method.equals("add") && args.size() == 1) {
					((List<Object>) o).add(args.get(0));
				}
			}
			return o;
		default:
			return null;
		}
	}
}
