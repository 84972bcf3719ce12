/*
 * Jdbi SQL object that reads a single row of the request table by id into a RequestDTO.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.RequestDTO;

@RegisterBeanMapper(RequestDTO.class)
public interface RequestDAO {

	@SqlQuery("SELECT * FROM request WHERE id = :id")
	RequestDTO getRequest(@Bind("id") Long id);
}
