/*
 * Plain bean linking a role, a subject and a service request by id, with a no-argument constructor
 * and setter pairs so a bean mapper can fill it. All ids are boxed Long, so an absent value stays
 * null rather than becoming 0.
 */
package org.obleria.pkidb.dto;

/**
 * A role assigned to a subject by a service request.
 */
public class AssignedRoleDTO {

	private Long id;
	private Long roleId;
	private Long subjectId;
	private Long serviceRequestId;

	public AssignedRoleDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}
}
