/*
 * Jdbi SQL object for roles and for their assignment to subjects. It looks up roles by name and
 * assignments by subject and role, and inserts either kind with its generated id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.RoleDTO;

/**
 * Both DTO types get a bean mapper, since the interface returns each of them.
 */
@RegisterBeanMapper(RoleDTO.class)
@RegisterBeanMapper(AssignedRoleDTO.class)
public interface RoleDAO {

	@SqlQuery("SELECT * FROM role WHERE name = :name")
	RoleDTO getRole(@Bind("name") String name);

	@SqlUpdate("INSERT INTO role (name) VALUES (:name)")
	@GetGeneratedKeys("id")
	long insertRole(@BindBean RoleDTO dto);

	/**
	 * Creates the role and returns its generated id, which is also set in the DTO.
	 */
	default Long insert(RoleDTO dto) {
		dto.setId(insertRole(dto));
		return dto.getId();
	}

	/**
	 * A subject holds a role when this returns a row; the same table drives the role clause of
	 * ServiceRequestDAO.INVOLVED.
	 */
	@SqlQuery("SELECT * FROM assigned_role WHERE subject_id = :subjectId AND role_id = :roleId")
	AssignedRoleDTO getAssignedRole(@Bind("subjectId") Long subjectId, @Bind("roleId") Long roleId);

	@SqlUpdate("INSERT INTO assigned_role (role_id, subject_id, service_request_id) VALUES (:roleId, :subjectId, :serviceRequestId)")
	@GetGeneratedKeys("id")
	long insertAssignedRole(@BindBean AssignedRoleDTO dto);

	/**
	 * Overloads insert(RoleDTO); the parameter type picks the table.
	 */
	default Long insert(AssignedRoleDTO dto) {
		dto.setId(insertAssignedRole(dto));
		return dto.getId();
	}
}
