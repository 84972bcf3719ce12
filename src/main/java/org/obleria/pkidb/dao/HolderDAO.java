/*
 * Jdbi SQL object for holders. It fetches a holder by id, finds an id by type, parent and name,
 * inserts holders, and updates a holder's current certificate and subject links.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.HolderDTO;

@RegisterBeanMapper(HolderDTO.class)
public interface HolderDAO {

	@SqlQuery("SELECT * FROM holder WHERE id = :id")
	HolderDTO getHolder(@Bind("id") Long id);

	/**
	 * Root holders need IS NULL, because parent_id = NULL never matches in SQL. getHolderId with a
	 * null parentId therefore finds nothing, so roots must use this method. Both return null when
	 * no row matches.
	 */
	@SqlQuery("SELECT id FROM holder WHERE certificate_type = :type AND parent_id IS NULL AND name = :name")
	Long getRootHolderId(@Bind("type") int certificateType, @Bind("name") String name);

	@SqlQuery("SELECT id FROM holder WHERE certificate_type = :type AND parent_id = :parentId AND name = :name")
	Long getHolderId(@Bind("type") int certificateType, @Bind("parentId") Long parentId, @Bind("name") String name);

	@SqlUpdate("INSERT INTO holder (subject_id, parent_id, certificate_type, name, type, content) VALUES (:subjectId, :parentId, :certificateType, :name, :type, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean HolderDTO dto);

	/**
	 * Returns the same DTO it was given, now carrying the generated id.
	 */
	default HolderDTO create(HolderDTO dto) {
		dto.setId(insert(dto));
		return dto;
	}

	/**
	 * The certificate id comes first and the holder id second, the reverse of updateSubjectId's
	 * meaning order, so check arguments when calling.
	 */
	@SqlUpdate("UPDATE holder SET current_certificate_id = :certId WHERE id = :id")
	void updateCurrentCertificate(@Bind("certId") Long certId, @Bind("id") Long holderId);

	@SqlUpdate("UPDATE holder SET subject_id = :subjectId WHERE id = :id")
	void updateSubjectId(@Bind("subjectId") Long subjectId, @Bind("id") Long holderId);
}
