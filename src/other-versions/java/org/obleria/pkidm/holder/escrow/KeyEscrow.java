package org.obleria.pkidm.holder.escrow;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.holder.CVCertificateHolder;

/**
 * Represents a holder of Type ObleRiaKeyEscrow.
 *
 */
public class KeyEscrow extends CVCertificateHolder {
	private KeyEscrowContent content;
	
	/**
	 * Constructor for KeyEscrow.
	 *
	 * @param dto the DTO to create the KeyEscrow from
	 */
	public KeyEscrow(HolderDTO dto) {
		super(dto);
	}

	/**
	 * Get holders content field parsed as KeyEscrowContent
	 *
	 * @return parsed Content
	 */
	public KeyEscrowContent getContent() {
		// Parsed once and cached; an absent content field gives an empty KeyEscrowContent rather
		// than null.
		if (content == null) {
			if (dto.getContent() == null) {
				content = new KeyEscrowContent();
			}
			else {
				content = parseContent(KeyEscrowContent.class);
			}
		}
		return content;
	}
}
