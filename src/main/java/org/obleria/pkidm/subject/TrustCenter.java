package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * A trust center: the subject that operates certification authorities.
 */
public abstract class TrustCenter extends SubjectBase {

	public final static String TYPE = "TrustCenter";

	protected TrustCenter(SubjectDTO dto) {
		super(dto);
	}

	/**
	 * The role whose members operate the trust center: the role that manages it.
	 */
	public Long getOperatorRoleId() {
		return getManagedByRoleId();
	}
}
