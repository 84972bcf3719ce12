package org.obleria.pkidm.holder;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.signer.Signer;

/**
 * Base of the certificate holders: an entity in the holder tree with its current certificate and
 * signers.
 */
public abstract class CertificateHolder {

	protected HolderDTO dto;
	protected CertificateDTO currentCertificateDTO;

	protected CertificateHolder(HolderDTO dto) {
		this.dto = dto;
	}

	public Long getId() {
		return dto.getId();
	}

	public String getName() {
		return dto.getName();
	}

	public Long getSubjectId() {
		return dto.getSubjectId();
	}

	/**
	 * Returns the parent holder as the given type, or null for a root holder.
	 */
	protected <T extends CertificateHolder> T getParent(Class<T> clazz) {
		if (dto.getParentId() == null) {
			return null;
		}
		HolderDTO parent;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			parent = handle.attach(HolderDAO.class).getHolder(dto.getParentId());
		}
		try {
			return clazz.getConstructor(HolderDTO.class).newInstance(parent);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to construct holder object", e);
		}
	}

	/**
	 * The current certificate, read once; null when the holder has none.
	 */
	public CertificateDTO getCurrentCertificateDTO() {
		if (currentCertificateDTO == null && dto.getCurrentCertificateId() != null) {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				currentCertificateDTO = handle.attach(CertificateDAO.class).getCertificate(dto.getCurrentCertificateId());
			}
		}
		return currentCertificateDTO;
	}

	/**
	 * Key id of the current certificate, or null without one.
	 */
	public byte[] getCurrentKeyId() {
		CertificateDTO cert = getCurrentCertificateDTO();
		return cert == null ? null : cert.getKeyId();
	}

	/**
	 * Returns the holder's signer with the key id as the given type, or null when there is none.
	 */
	protected <T extends Signer> T getSigner(byte[] keyId, Class<T> clazz) {
		SignerDTO signer;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			signer = handle.attach(SignerDAO.class).getSignerByHolderAndKeyId(getId(), keyId);
		}
		if (signer == null) {
			return null;
		}
		try {
			return clazz.getConstructor(SignerDTO.class).newInstance(signer);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to construct signer object", e);
		}
	}
}
