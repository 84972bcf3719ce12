/*
 * Builds the SubjectDTO of a new EJBCA subject in the constructor and takes its content through
 * setContent. On generate it wraps the DTO in an EJBCASubject and inserts it through SubjectDAO.
 */
package org.obleria.ejbca.connector.pkidm.subject;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Creates an EJBCA subject, managed by the given role.
 */
public class EJBCASubjectGenerator {

	/**
	 * Shared with the subject that generate returns, so whatever SubjectDAO.create writes into it
	 * shows through that subject.
	 */
	private SubjectDTO dto = new SubjectDTO();
	private EJBCASubjectContent content;

	public EJBCASubjectGenerator(String name, Long serviceRequestId, Long managedByRoleId) {
		dto.setType(EJBCASubject.TYPE);
		dto.setName(name);
		dto.setServiceRequestId(serviceRequestId);
		dto.setManagedByRoleId(managedByRoleId);
	}

	public void setContent(EJBCASubjectContent content) {
		this.content = content;
	}

	public EJBCASubject generate() {
		EJBCASubject subject = new EJBCASubject(dto);
		// Without an earlier setContent call this passes null.
		subject.setContent(content);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.attach(SubjectDAO.class).create(dto);
		}
		return subject;
	}
}
