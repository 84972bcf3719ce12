/* Stand-in for the OpenCard Framework's base exception (part of the smart card library that cannot be had here). */
package opencard.core;

/**
 * Error reported by a card or a card service.
 */
public class OpenCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public OpenCardException(String message) {
		super(message);
	}

	public OpenCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
