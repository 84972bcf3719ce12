package org.obleria.pkidm.action;

/**
 * Failure of a service request action; its message is reported to the user.
 */
public class ServiceRequestActionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceRequestActionException(String message) {
		super(message);
	}

	public ServiceRequestActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
