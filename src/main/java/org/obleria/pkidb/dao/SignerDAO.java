/*
 * Jdbi SQL-object interface over the signer table, with rows mapped to SignerDTO by bean property
 * names. Lookups by id, by holder and name, or by holder and key id give null when no row matches.
 * create inserts the row and writes the generated id back into the DTO, and update then finds that
 * row by the id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SignerDTO;

@RegisterBeanMapper(SignerDTO.class)
public interface SignerDAO {

	@SqlQuery("SELECT * FROM signer WHERE id = :id")
	SignerDTO getSigner(@Bind("id") Long id);

	@SqlQuery("SELECT * FROM signer WHERE holder_id = :holderId AND name = :name")
	SignerDTO getSignerByHolderAndName(@Bind("holderId") Long holderId, @Bind("name") String name);

	@SqlQuery("SELECT * FROM signer WHERE holder_id = :holderId AND key_id = :keyId")
	SignerDTO getSignerByHolderAndKeyId(@Bind("holderId") Long holderId, @Bind("keyId") byte[] keyId);

	/**
	 * holder_id is written only here, because update does not set it, so these methods cannot move
	 * a signer to another holder.
	 */
	@SqlUpdate("INSERT INTO signer (holder_id, name, key_id, key_domain, key_blob, content) VALUES (:holderId, :name, :keyId, :keyDomain, :keyBlob, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean SignerDTO dto);

	/**
	 * Use this instead of insert when the DTO will later go to update, because update's WHERE
	 * clause needs the id that is set here.
	 */
	default void create(SignerDTO dto) {
		dto.setId(insert(dto));
	}

	@SqlUpdate("UPDATE signer SET name = :name, key_id = :keyId, key_domain = :keyDomain, key_blob = :keyBlob, content = :content WHERE id = :id")
	void update(@BindBean SignerDTO dto);
}
