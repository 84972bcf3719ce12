/*
 * Jdbi SQL-object interface over the subject table, mapping rows to SubjectDTO. A subject is found
 * by id or by the pair of name and type. create inserts the row and stores the generated id in the
 * DTO.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SubjectDTO;

@RegisterBeanMapper(SubjectDTO.class)
public interface SubjectDAO {

	@SqlQuery("SELECT * FROM subject WHERE id = :id")
	SubjectDTO getSubject(@Bind("id") Long id);

	@SqlQuery("SELECT * FROM subject WHERE name = :name AND type = :type")
	SubjectDTO getSubjectByName(@Bind("name") String name, @Bind("type") String type);

	@SqlUpdate("INSERT INTO subject (type, name, content, managed_by_role_id, service_request_id) VALUES (:type, :name, :content, :managedByRoleId, :serviceRequestId)")
	@GetGeneratedKeys("id")
	long insert(@BindBean SubjectDTO dto);

	default void create(SubjectDTO dto) {
		dto.setId(insert(dto));
	}

	/**
	 * type and service_request_id are set only by insert; this statement changes name, content and
	 * the managing role and leaves those two as first written.
	 */
	@SqlUpdate("UPDATE subject SET name = :name, content = :content, managed_by_role_id = :managedByRoleId WHERE id = :id")
	void update(@BindBean SubjectDTO dto);
}
