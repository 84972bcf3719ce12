/* Stand-in for a private key on the SmartCard-HSM (a hardware token that cannot be had here): it wraps the real private key, which never leaves the token. */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.PrivateKey;

/**
 * A private key on a SmartCard-HSM token.
 */
public class SmartCardHSMKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private final transient SmartCardHSMCardService cardService;
	private final byte[] keyId;
	/** The real key, null while the user PIN is not verified. */
	private final transient PrivateKey key;
	private final String algorithm;
	private final int useCounter;

	SmartCardHSMKey(SmartCardHSMCardService cardService, byte[] keyId, PrivateKey key, String algorithm,
			int useCounter) {
		this.cardService = cardService;
		this.keyId = keyId;
		this.key = key;
		this.algorithm = algorithm;
		this.useCounter = useCounter;
	}

	/**
	 * @return the remaining number of uses, negative for no limit
	 */
	public int getUseCounter() {
		return useCounter;
	}

	public SmartCardHSMCardService getCardService() {
		return cardService;
	}

	public byte[] getKeyId() {
		return keyId.clone();
	}

	/**
	 * The real key's algorithm (that of its certificate's public key).
	 */
	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return null: the key cannot be exported
	 */
	@Override
	public String getFormat() {
		return null;
	}

	/**
	 * @return null: the key never leaves the token
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}
}
