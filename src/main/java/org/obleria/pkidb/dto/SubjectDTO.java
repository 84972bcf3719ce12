/*
 * Bean for a subject row. SubjectDAO finds subjects by id or by name together with type, and
 * X509CertificateStore links holders to a subject through its id. type and serviceRequestId are
 * set on insert only, because SubjectDAO.update does not write them.
 */
package org.obleria.pkidb.dto;

/**
 * A subject row: a person, a trust center, a CA connection or a system; content holds its JSON.
 */
public class SubjectDTO {

	private Long id;
	private String type;
	private String name;
	private String content;
	/**
	 * Id of the role that manages this subject, or null when none is set.
	 */
	private Long managedByRoleId;
	private Long serviceRequestId;

	public SubjectDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getManagedByRoleId() {
		return managedByRoleId;
	}

	public void setManagedByRoleId(Long managedByRoleId) {
		this.managedByRoleId = managedByRoleId;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}
}
