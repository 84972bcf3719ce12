/*
 * Creates and stores a signer row for an EJBCA profile under a holder. Call setContent first, then
 * generate, which wraps a fresh SignerDTO in an EJBCAProfile, hands it the content and inserts
 * that same DTO through SignerDAO.
 */
package org.obleria.ejbca.connector.pkidm.signer;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Creates the EJBCA profile signer of a CA holder.
 */
public class EJBCAProfileGenerator {

	private Long holderId;
	private String name;
	private EJBCAProfileContent content;

	public EJBCAProfileGenerator(Long holderId, String name) {
		this.holderId = holderId;
		this.name = name;
	}

	public void setContent(EJBCAProfileContent content) {
		this.content = content;
	}

	public EJBCAProfile generate() {
		// The id is null here. The DTO instance is shared with the profile, so whatever
		// SignerDAO.create writes into it shows through the returned profile.
		SignerDTO dto = new SignerDTO(null, holderId, name, null, null, null, null);
		EJBCAProfile profile = new EJBCAProfile(dto);
		// Without an earlier setContent call this passes null.
		profile.setContent(content);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(SignerDAO.class).create(dto);
		}
		return profile;
	}
}
