/*
 * Jdbi SQL object for the certificate table. It looks up certificates by id, by holder and serial,
 * and by key id, and has an insert that returns the generated id.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.CertificateDTO;

@RegisterBeanMapper(CertificateDTO.class)
public interface CertificateDAO {

	@SqlQuery("SELECT * FROM certificate WHERE id = :id")
	CertificateDTO getCertificate(@Bind("id") Long id);

	/**
	 * Returns a list because several rows can match; it is empty when none does.
	 */
	@SqlQuery("SELECT * FROM certificate WHERE holder_id = :holderId AND serial = :serial")
	List<CertificateDTO> getCertificateBySerial(@Bind("holderId") Long holderId, @Bind("serial") String serial);

	@SqlQuery("SELECT * FROM certificate WHERE key_id = :keyId")
	List<CertificateDTO> getCertificateByKeyId(@Bind("keyId") byte[] keyId);

	@SqlUpdate("INSERT INTO certificate (holder_id, serial, key_id, link_dir, bytes, expiry, service_request_id) "
			+ "VALUES (:holderId, :serial, :keyId, :linkDir, :bytes, :expiry, :serviceRequestId)")
	@GetGeneratedKeys("id")
	long insert(@BindBean CertificateDTO dto);

	/**
	 * Use create rather than insert when the caller needs dto.getId() afterwards, since it writes
	 * the generated key back into the DTO.
	 */
	default void create(CertificateDTO dto) {
		dto.setId(insert(dto));
	}
}
