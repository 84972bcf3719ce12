package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

/**
 * Builds subjects of a class that has a static field TYPE and a constructor taking a SubjectDTO.
 */
public class SubjectFactoryBase implements SubjectFactory {

	Class<? extends Subject> clazz;
	String type;

	public SubjectFactoryBase(Class<? extends Subject> clazz) {
		this.clazz = clazz;
		try {
			type = clazz.getField("TYPE").get(clazz).toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can not locate TYPE field in class", e);
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Subject getByDTO(SubjectDTO dto) {
		try {
			return clazz.getDeclaredConstructor(SubjectDTO.class).newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to construct subject object", e);
		}
	}
}
