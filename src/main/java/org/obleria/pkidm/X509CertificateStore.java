package org.obleria.pkidm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.holder.X509CertificateHolder;

/**
 * Stores X.509 certificates in the holder tree: each certificate under the holder named by its
 * subject, below the holder of its issuer.
 */
public class X509CertificateStore {

	/**
	 * Certificate type of X.509 holders.
	 */
	public static final int CERTIFICATE_TYPE = 2;

	public static X509Certificate toX509Certificate(byte[] bytes) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
	}

	/**
	 * The subject key identifier extension, else the SHA-1 of the public key bits.
	 */
	public static byte[] getSubjectKeyId(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		try {
			if (ext != null) {
				return ASN1OctetString.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getOctets();
			}
			byte[] keyBits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
			return MessageDigest.getInstance("SHA-1").digest(keyBits);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to determine subject key identifier", e);
		}
	}

	/**
	 * linkDir is 1 for a self-signed certificate and 0 otherwise; the serial is the hexadecimal
	 * serial number.
	 */
	public static CertificateDTO toCertificateDTO(X509Certificate cert, byte[] keyId, Long holderId, Long srId) throws CertificateEncodingException {
		CertificateDTO dto = new CertificateDTO();
		dto.setBytes(cert.getEncoded());
		dto.setKeyId(keyId);
		dto.setHolderId(holderId);
		dto.setServiceRequestId(srId);
		dto.setSerial(cert.getSerialNumber().toString(16));
		dto.setExpiry(cert.getNotAfter().getTime());
		dto.setLinkDir(isSelfSigned(cert) ? 1 : 0);
		return dto;
	}

	private static boolean isSelfSigned(X509Certificate cert) {
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
	}

	/**
	 * Finds or creates the holder named by the certificate's subject: a root holder for a
	 * self-signed certificate, else a holder below the holder of the issuer's certificate (found by
	 * the authority key identifier). A certificate already stored with the holder is not stored
	 * again. A given subject id is linked to the holder.
	 *
	 * @return the stored certificate
	 */
	public static CertificateDTO importCertificate(X509Certificate cert, Long subjectId, boolean makeCurrent, Long srId) throws CertificateException {
		String name = cert.getSubjectX500Principal().getName();
		HolderDTO holderDTO;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO holderDAO = handle.attach(HolderDAO.class);
			CertificateDAO certDAO = handle.attach(CertificateDAO.class);

			Long parentId = null;
			Long holderId;
			if (isSelfSigned(cert)) {
				holderId = holderDAO.getRootHolderId(CERTIFICATE_TYPE, name);
			} else {
				parentId = getIssuerHolderId(cert, certDAO);
				holderId = holderDAO.getHolderId(CERTIFICATE_TYPE, parentId, name);
			}

			if (holderId == null) {
				holderDTO = new HolderDTO();
				holderDTO.setParentId(parentId);
				holderDTO.setCertificateType(CERTIFICATE_TYPE);
				holderDTO.setName(name);
				holderDTO.setSubjectId(subjectId);
				holderDAO.create(holderDTO);
			} else {
				holderDTO = holderDAO.getHolder(holderId);
				if (subjectId != null && !subjectId.equals(holderDTO.getSubjectId())) {
					holderDAO.updateSubjectId(subjectId, holderId);
					holderDTO.setSubjectId(subjectId);
				}
				List<CertificateDTO> stored = certDAO.getCertificateBySerial(holderId, cert.getSerialNumber().toString(16));
				if (!stored.isEmpty()) {
					return stored.get(0);
				}
			}
		}

		Long certId = new X509CertificateHolder(holderDTO).storeCertificate(cert, makeCurrent, srId);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(CertificateDAO.class).getCertificate(certId);
		}
	}

	private static Long getIssuerHolderId(X509Certificate cert, CertificateDAO certDAO) throws CertificateException {
		byte[] ext = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		List<CertificateDTO> issuers = List.of();
		if (ext != null) {
			try {
				byte[] aki = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getKeyIdentifier();
				issuers = certDAO.getCertificateByKeyId(aki);
			} catch (IOException e) {
				throw new CertificateException("Invalid authority key identifier", e);
			}
		}
		if (issuers.isEmpty()) {
			throw new CertificateException("Issuer " + cert.getIssuerX500Principal().getName() + " of " + cert.getSubjectX500Principal().getName() + " not known");
		}
		return issuers.get(0).getHolderId();
	}
}
