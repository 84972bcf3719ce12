/* Stand-in for the CardContact SmartCard-HSM JCA provider (for a hardware token that cannot be had here): it offers the key store of one token. */
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKeyStore;

import java.security.Provider;

/**
 * Provider for one SmartCard-HSM token, registering the KeyStore type "SmartCardHSMKeyStore" over the token. It is
 * used as an instance (KeyStore.getInstance(type, provider)), not installed with Security.
 */
public class SmartCardHSMProvider extends Provider {
	private static final long serialVersionUID = 1L;

	private final transient SmartCardHSMCardService cardService;

	public SmartCardHSMProvider(SmartCardHSMCardService cardService) {
		super("SmartCardHSM", "1.0", "SmartCard-HSM provider for token " + cardService.getPath());
		this.cardService = cardService;
		putService(new Service(this, "KeyStore", "SmartCardHSMKeyStore", SmartCardHSMKeyStore.class.getName(), null,
				null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new SmartCardHSMKeyStore(cardService);
			}
		});
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return cardService;
	}
}
