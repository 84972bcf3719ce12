/* Stand-in for the OCF card holder verification service of the CardContact library (smart card code that cannot be had here). */
package de.cardcontact.opencard.service.isocard;

import opencard.core.OpenCardException;

/**
 * Card service that reports the state of the card holder's passwords (PINs).
 */
public interface CHVCardServiceWithControl {

	public enum PasswordStatus {
		VERIFIED,
		NOTVERIFIED
	}

	/**
	 * Status of a password.
	 *
	 * @param path the file the password belongs to, null for the card's own passwords
	 * @param number the password's number on the card
	 */
	PasswordStatus getPasswordStatus(byte[] path, int number) throws OpenCardException;
}
