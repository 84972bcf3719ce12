/*
 * Subject type for a connected EJBCA instance, whose content view is parsed once and then cached.
 */
package org.obleria.ejbca.connector.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.subject.SubjectBase;

/**
 * An EJBCA instance connected to a trust center.
 */
public class EJBCASubject extends SubjectBase {

	/**
	 * EJBCASubjectGenerator writes this as the type of each new subject.
	 */
	public final static String TYPE = "EJBCA";

	private EJBCASubjectContent content;

	public EJBCASubject(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public EJBCASubjectContent getContent() {
		// Later calls return the same cached object, so edits to it persist between calls.
		if (content == null) {
			content = getContentView(EJBCASubjectContent.class);
		}
		return content;
	}
}
