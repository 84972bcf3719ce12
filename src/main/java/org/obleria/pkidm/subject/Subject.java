package org.obleria.pkidm.subject;

/**
 * A subject: a person, a role, an organisation unit, a trust center or a device.
 */
public interface Subject {

	Long getId();

	String getName();

	Long getManagedByRoleId();
}
