package org.obleria.pkidm.subject;

import java.util.HashMap;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;

/**
 * Maps subject types to factories, one per type.
 */
public class SubjectFactoryRegistry {

	private Jdbi jdbi;
	HashMap<String, SubjectFactory> registry = new HashMap<String, SubjectFactory>();

	public void setJDBI(Jdbi jdbi) {
		this.jdbi = jdbi;
	}

	public void addSubjectFactory(SubjectFactory factory) {
		registry.put(factory.getType(), factory);
	}

	/**
	 * Throws for an unknown type, or when the built subject is not of the given class.
	 */
	public <T extends Subject> T getByDTO(SubjectDTO dto, Class<T> clazz) {
		SubjectFactory factory = registry.get(dto.getType());
		if (factory == null) {
			throw new RuntimeException("No factory found for subject type " + dto.getType());
		}
		return clazz.cast(factory.getByDTO(dto));
	}

	/**
	 * Throws if the id is absent.
	 */
	public <T extends Subject> T getById(Long id, Class<T> clazz) {
		SubjectDTO dto;
		try (Handle handle = jdbi.open()) {
			dto = handle.attach(SubjectDAO.class).getSubject(id);
		}
		if (dto == null) {
			throw new RuntimeException("Subject with id " + id + " not found");
		}
		return getByDTO(dto, clazz);
	}

	/**
	 * Throws if no subject of the type has the name.
	 */
	public <T extends Subject> T getByName(String name, String type, Class<T> clazz) {
		SubjectDTO dto;
		try (Handle handle = jdbi.open()) {
			dto = handle.attach(SubjectDAO.class).getSubjectByName(name, type);
		}
		if (dto == null) {
			throw new RuntimeException("Subject " + name + " of type " + type + " not found");
		}
		return getByDTO(dto, clazz);
	}
}
