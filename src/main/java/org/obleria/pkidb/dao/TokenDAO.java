/*
 * Reads the tokens of one subject, mapped to TokenDTO and sorted by ascending id; a subject with
 * no tokens gives an empty list.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.obleria.pkidb.dto.TokenDTO;

@RegisterBeanMapper(TokenDTO.class)
public interface TokenDAO {

	@SqlQuery("SELECT * FROM token WHERE subject_id = :subjectId ORDER BY id")
	List<TokenDTO> getTokenList(@Bind("subjectId") Long subjectId);
}
