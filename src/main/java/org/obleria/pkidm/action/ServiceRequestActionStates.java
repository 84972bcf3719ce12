/*
 * Holds the two outcome strings an action can report: completed and failed.
 */
package org.obleria.pkidm.action;

/**
 * Outcomes reported in JSONActionResult.message.
 */
public class ServiceRequestActionStates {

	public static final String COMPLETED = "completed";
	public static final String FAILED = "failed";

}
