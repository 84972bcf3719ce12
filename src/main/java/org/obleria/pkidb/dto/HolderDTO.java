/*
 * Bean for a holder row. X509CertificateStore finds a holder by certificate type, parent and name,
 * where the name is the certificate subject's distinguished name, and a null parent marks a root.
 * currentCertificateId points to a certificate row that CertificateHolder reads lazily.
 */
package org.obleria.pkidb.dto;

/**
 * A certificate holder row; holders form a tree through parentId.
 */
public class HolderDTO {

	private Long id;
	private Long subjectId;
	private Long parentId;
	/**
	 * X.509 holders use 2 (X509CertificateStore.CERTIFICATE_TYPE); as a primitive, an unset value
	 * is 0.
	 */
	private int certificateType;
	private String name;
	private String type;
	private String content;
	/**
	 * Null when the holder has no current certificate; CertificateHolder then returns null for
	 * both the certificate and its key id.
	 */
	private Long currentCertificateId;

	public HolderDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getCurrentCertificateId() {
		return currentCertificateId;
	}

	public void setCurrentCertificateId(Long currentCertificateId) {
		this.currentCertificateId = currentCertificateId;
	}
}
