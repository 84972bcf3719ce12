package org.obleria.pkidm.signer;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.Key;
import java.security.KeyStore;
import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMSigner extends SignerBase {
	private final Logger logger = LoggerFactory.getLogger(HSMSigner.class);
	
	private String label;
	private SmartCardHSMProvider provider;

	/**
	 * Status of the Signer
	 *
	 */
	public enum Status {
		/** The Signer's HSM is not available */
		OFFLINE,
		/** The Signer is operational, but the secure authenticated session not available */
		ONLINE,
		/** The Signer is ready */
		READY,
		/** The Signer is ready, but its key was changed */
		CHANGED,
		/** The use counter of the Signer's key is exhausted */
		EXPIRED
	}


	/**
	 * Constructs a HSMSigner given the signers DTO.
	 * @param dto given
	 */
	public HSMSigner(SignerDTO dto) {
		super(dto);
	}


	/**
	 * Set the label used for HSM interactions.
	 *
	 * @param label to use
	 */
	public void setLabel(String label) {
		this.label = label;
	}


	/**
	 * Returns the label used for HSM interactions.
	 *
	 * @return label in effect
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * Returns the HSM provider to use for this signer.
	 *
	 * @return provider
	 */
	public SmartCardHSMProvider getProvider() {
		return provider;
	}


	// Looks up the key in the current provider's key store, resolving the label from the key id if needed
	private Key getKey(byte[] keyId) {
		try {
			KeyStore keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			keyStore.load(null, null);

			// if label is known fetch key immediately
			if (null == label) {
				SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
				// The resolved label is kept in the field and reused for every later provider and
				// call.
				label = service.getAliasForKeyId(keyId);
				if (null == label) {
					// Key id not present on this provider; the caller moves on to the next one.
					return null;
				}
			}

			return keyStore.getKey(label, null);
		} catch (Exception e) {
			throw new RuntimeException("get key failed with", e);
		}
	}


	/**
	 * Returns the signing key for this signer.
	 *
	 * @param usable set for operational keys which should be usable or un-usable (key escrow)
	 * @return key in use
	 */
	public Key getKey(boolean usable) {
		HSMService hsmService = PKIDMContext.getHSMService();
		List<SmartCardHSMProvider> providers = hsmService.getProvider(dto.getKeyDomain());
		if (providers == null || providers.size() == 0) {
			return null;
		}
		// Load balance requests over all HSM nodes
		int start = (int) (providers.size() * Math.random());
		int i = start;
		do {
			// Stored before the lookup, so getProvider returns the provider last tried, even when
			// no key was found.
			this.provider = providers.get(i);
			Key key = getKey(dto.getKeyId());
			if (key != null) {
				// Key escrow and status queries take the first key found, with no use-counter or
				// password check.
				if (!usable) {
					return key;
				}
				SmartCardHSMKey skey = (SmartCardHSMKey) key;
				try {
					// A use counter of 0 means the key is exhausted; such a provider is skipped.
					if (skey.getUseCounter() != 0) {
						if (skey.getCardService().getPasswordStatus(null, 129) == CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
							return key;
						}
					}
				} catch (OpenCardException e) {
					// Token access failures are logged and the next provider is tried.
					logger.error("Could not access token", e);
				}
			}
			i += 1;
			if (i >= providers.size()) {
				i = 0;
			}
		} while (i != start);

		return null;
	}

	/**
	 * Returns first available key of the signer.
	 * @return key in use
	 */

	public Key getKey() {
		return getKey(true);
	}

	/**
	 * Returns the status of the signer.
	 *
	 * This function does NOT require a secure authenticated session.
	 *
	 * @return status
	 */
	public Status getStatus() {
		// Checks run in order OFFLINE, ONLINE, EXPIRED, READY; CHANGED is never returned here.
		Key key = getKey(false);

		if (key == null) {
			return Status.OFFLINE;
		}

		SmartCardHSMKey skey = (SmartCardHSMKey) key;
		if (!skey.getCardService().isSecureAuthenticatedSession()) {
			return Status.ONLINE;
		}

		if (skey.getUseCounter() == 0) {
			return Status.EXPIRED;
		}

		return Status.READY;
	}
}
