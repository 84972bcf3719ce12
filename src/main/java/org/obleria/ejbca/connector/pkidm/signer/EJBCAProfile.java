package org.obleria.ejbca.connector.pkidm.signer;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.X509CertificateHolder;
import org.obleria.pkidm.signer.SignerBase;

/**
 * A signer that stands for an EJBCA profile of a CA: EJBCA signs, the holder is the CA.
 */
public class EJBCAProfile extends SignerBase {

	private EJBCAProfileContent content;

	public EJBCAProfile(SignerDTO dto) {
		super(dto);
	}

	public EJBCAProfileContent getContent() {
		if (content == null) {
			content = parseContent(EJBCAProfileContent.class);
		}
		return content;
	}

	/**
	 * The holder of the CA.
	 */
	public X509CertificateHolder getHolder() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return new X509CertificateHolder(handle.attach(HolderDAO.class).getHolder(dto.getHolderId()));
		}
	}
}
