/*
 * Finds a signer's private key on the smart-card HSMs that serve its key domain and reports how
 * ready that key is. getKey(boolean) picks a random provider and tries each in turn, wrapping
 * around, until a key is found. The per-provider lookup stores the provider in a field, and the
 * private lookup then uses that field to open a key store and fetch the key by label. The label is
 * resolved from the key ID on the first lookup and kept for later calls. getStatus runs the search
 * without the usability check and inspects the key it finds.
 */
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

/**
 * Java Signer class for <Signer> columns
 * 
 * <p>The key is located on one of the HSMs that provide the key domain of this signer.
 * 
 */
public class HSMSigner extends SignerBase {
    
    private final Logger logger = LoggerFactory.getLogger(HSMSigner.class);

    private String label; 
    /**
     * Provider of the most recent per-provider lookup; getKey(byte[]) reads it, so it must be set
     * first.
     */
    private SmartCardHSMProvider provider;
    
    public enum Status {
        OFFLINE,
        ONLINE,
        READY,
        CHANGED,
        EXPIRED
    }
    
    public HSMSigner(SignerDTO dto) {
        super(dto);
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * retrieve hsm provider directly
     * @return
     */
    public SmartCardHSMProvider getProvider() {
        return provider;
    }
    
    private Key getKey(byte[] keyId) {
        try {
            KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
            // A JCA key store must be loaded before use; this one is loaded with no stream and no
            // password.
            ks.load(null, null);
            
            if (label == null) {
                SmartCardHSMCardService cardService = (SmartCardHSMCardService)provider.getSmartCardHSMCardService();
                label = cardService.getAliasForKeyId(keyId);
                // No alias for this key ID on this provider, so the key is reported as absent.
                if (label == null) {
                    return null;
                }
            }
            return ks.getKey(label, null);
        } catch (Exception e1) {
            // Failures propagate as unchecked exceptions and end the caller's provider loop.
            throw new RuntimeException("get key failed with", e1);
        }
    }

    /**
     * Query the HSMs that provide the key domain of this signer for the key.
     * 
     * @return Key, null if key can no longer be found
     */
    public Key getKey(boolean useable) {

        /*
         * check available HSM for keydomain. remember to start at random position.
         */
        HSMService hsmService = PKIDMContext.getHSMService();
        
        List<SmartCardHSMProvider> providers = hsmService.getProvider(dto.getKeyDomain());
        if ((providers == null) || (providers.size() == 0)) {
            return null;
        }
        
        // Math.random is in [0,1), so start lies in 0..size-1. With three providers and a random
        // value of 0.7, start is 2 and the providers are tried in the order 2, 0, 1.
        int start = (int) (providers.size() * Math.random());
        int i = start;
        
        do {
            // ready, get key and check
            Key key = getKey(providers.get(i), useable);
            
            if (key != null) {
                return key;
            }
            i++;
            if (i >= providers.size()) {
                i = 0; // wrap around to the first provider
            }
        } while (i != start);
        return null;
    }
    
    public Key getKey(SmartCardHSMProvider provider, boolean useable) {
        
        this.provider = provider;
        Key key = getKey(dto.getKeyId());
        if (key != null) {
            // Without the usability check, any key found is returned.
            if (!useable) {
                return key;
            }
            // check HSM: counter AND password
            SmartCardHSMKey skey = (SmartCardHSMKey)key;
            try {
                // Usable means a non-zero use counter and a verified password status for reference
                // 0x81. A token access failure is logged and counts as not usable.
                if ((skey.getUseCounter() != 0) &&
                    (skey.getCardService().getPasswordStatus(null, 0x81) == CHVCardServiceWithControl.PasswordStatus.VERIFIED)) {
                        return key;
                    }
            } catch (OpenCardException e) {
                logger.error("Could not access token", e);
            }
            
        }
        return null;
    }
    
    public Key getKey() {
        return getKey(true);
    }
    
    public Status getStatus() {
        // OFFLINE when no provider has the key, ONLINE without a secure authenticated session,
        // EXPIRED when the use counter is zero, otherwise READY.
        Key key = getKey(false);
        if (key == null) {
            return Status.OFFLINE;
        }
        SmartCardHSMKey skey = (SmartCardHSMKey)key;
        if (!skey.getCardService().isSecureAuthenticatedSession()) {
            return Status.ONLINE;
        }
        if (skey.getUseCounter() == 0) {
            return Status.EXPIRED;
        }
        return Status.READY;

    }
    
}
