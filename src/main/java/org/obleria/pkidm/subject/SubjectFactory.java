package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public interface SubjectFactory {

	/**
	 * Subject type used as the registry key for this factory.
	 */
	String getType();

	Subject getByDTO(SubjectDTO dto);
}
