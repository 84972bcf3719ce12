/*
 * Stand-in for the key store of the CardContact SmartCard-HSM provider (a hardware token that cannot be had here):
 * a view over the objects of one SmartCardHSMCardService. It lives in the card service's package to reach the
 * token's objects.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * KeyStore "SmartCardHSMKeyStore": keys and certificates on the token. Passwords are ignored, the token checks the
 * PIN itself. Certificates can be stored on and entries deleted from the token; keys cannot be imported.
 */
public class SmartCardHSMKeyStore extends KeyStoreSpi {
	private final SmartCardHSMCardService cardService;

	public SmartCardHSMKeyStore(SmartCardHSMCardService cardService) {
		this.cardService = cardService;
	}

	private KeyStore.Entry entry(String alias) {
		return alias == null ? null : cardService.entries.get(alias);
	}

	/**
	 * @return the SmartCardHSMKey, or null if the alias names no key
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		return entry(alias) instanceof KeyStore.PrivateKeyEntry pke ? pke.getPrivateKey() : null;
	}

	/**
	 * @return the key's X509Certificate chain, or null if the alias names no key
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return entry(alias) instanceof KeyStore.PrivateKeyEntry pke ? pke.getCertificateChain() : null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		KeyStore.Entry e = entry(alias);
		if (e instanceof KeyStore.PrivateKeyEntry pke) {
			return pke.getCertificate();
		}
		return e instanceof KeyStore.TrustedCertificateEntry tce ? tce.getTrustedCertificate() : null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Date date = alias == null ? null : cardService.creationDates.get(alias);
		return date == null ? null : new Date(date.getTime());
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		throw new KeyStoreException("not supported");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("not supported");
	}

	/**
	 * Store a certificate on the token.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (engineIsKeyEntry(alias)) {
			throw new KeyStoreException("Alias " + alias + " names a key");
		}
		cardService.entries.put(alias, new KeyStore.TrustedCertificateEntry(cert));
		cardService.creationDates.put(alias, new Date());
	}

	@Override
	public void engineDeleteEntry(String alias) {
		cardService.entries.remove(alias);
		cardService.creationDates.remove(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(cardService.entries.keySet());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entry(alias) != null;
	}

	@Override
	public int engineSize() {
		return cardService.entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return entry(alias) instanceof KeyStore.PrivateKeyEntry;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return entry(alias) instanceof KeyStore.TrustedCertificateEntry;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, KeyStore.Entry> e : cardService.entries.entrySet()) {
			if (cert.equals(engineGetCertificate(e.getKey()))) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException("The token keeps its objects itself");
	}

	/**
	 * Nothing to do: the key store reads from the token. Only a null stream is accepted.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		if (stream != null) {
			throw new IOException("The key store reads from the token, not from a stream");
		}
	}
}
