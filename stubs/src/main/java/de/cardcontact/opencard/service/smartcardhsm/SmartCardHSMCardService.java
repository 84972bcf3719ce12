/*
 * Stand-in for the SmartCard-HSM card service of the CardContact OCF library (a hardware token that cannot be had
 * here). The token holds its objects in memory, taken from a PKCS#12 key store: each private key entry becomes a key
 * on the token (a SmartCardHSMKey with the entry's certificate chain), each trusted certificate entry a certificate.
 *
 * PIN rule: the PIN is the PKCS#12 key password. Every private key is recovered with it; a wrong PIN makes the
 * constructor throw OpenCardException. With the right PIN the user PIN is VERIFIED. A null PIN leaves the user PIN
 * NOTVERIFIED: the keys are still listed (with their certificates) but hold no private key.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import opencard.core.OpenCardException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * A SmartCard-HSM token.
 */
public class SmartCardHSMCardService implements CHVCardServiceWithControl {
	private final String path;
	private final boolean secureSession;
	private final PasswordStatus pinStatus;
	private final byte[] defaultKeyDomainUID;

	/**
	 * Objects on the token by alias (sorted): KeyStore.PrivateKeyEntry holding a SmartCardHSMKey, or
	 * KeyStore.TrustedCertificateEntry. Read and changed by SmartCardHSMKeyStore.
	 */
	final NavigableMap<String, KeyStore.Entry> entries = new ConcurrentSkipListMap<>();
	final Map<String, Date> creationDates = new ConcurrentHashMap<>();

	/**
	 * @param path the token's path (its name), e.g. "/token1"
	 * @param pkcs12 the loaded PKCS#12 key store with the token's keys
	 * @param pin the user PIN, which is the password of the keys; null to leave the PIN not verified
	 * @param secureSession whether a secure authenticated session is open
	 * @param useCounter use counter of every key, negative for no limit
	 * @throws OpenCardException on a wrong PIN, a key without certificate or a token without key
	 */
	public SmartCardHSMCardService(String path, KeyStore pkcs12, char[] pin, boolean secureSession, int useCounter)
			throws OpenCardException {
		this.path = path;
		this.secureSession = secureSession;
		this.pinStatus = pin == null ? PasswordStatus.NOTVERIFIED : PasswordStatus.VERIFIED;
		try {
			for (String alias : Collections.list(pkcs12.aliases())) {
				if (pkcs12.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
					java.security.cert.Certificate[] chain = pkcs12.getCertificateChain(alias);
					if (chain == null || chain.length == 0) {
						throw new OpenCardException("Key " + alias + " has no certificate");
					}
					X509Certificate[] xchain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
					PrivateKey key = pin == null ? null : (PrivateKey) pkcs12.getKey(alias, pin);
					SmartCardHSMKey hsmKey = new SmartCardHSMKey(this, keyId(xchain[0]), key,
							xchain[0].getPublicKey().getAlgorithm(), useCounter);
					entries.put(alias, new KeyStore.PrivateKeyEntry(hsmKey, xchain));
				} else if (pkcs12.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
					entries.put(alias, new KeyStore.TrustedCertificateEntry(pkcs12.getCertificate(alias)));
				} else {
					continue;
				}
				creationDates.put(alias, pkcs12.getCreationDate(alias));
			}
			X509Certificate first = entries.values().stream()
					.filter(e -> e instanceof KeyStore.PrivateKeyEntry)
					.map(e -> (X509Certificate) ((KeyStore.PrivateKeyEntry) e).getCertificate())
					.findFirst().orElseThrow(() -> new OpenCardException("Token " + path + " holds no key"));
			defaultKeyDomainUID = MessageDigest.getInstance("SHA-256").digest(first.getEncoded());
		} catch (java.security.UnrecoverableKeyException e) {
			throw new OpenCardException("Wrong PIN for token " + path, e);
		} catch (GeneralSecurityException | IOException e) {
			throw new OpenCardException("Cannot read keys of token " + path, e);
		}
	}

	/**
	 * Load the token's keys from a PKCS#12 file, whose store password is the PIN, see the constructor.
	 */
	public static SmartCardHSMCardService load(String path, String pkcs12File, char[] pin, boolean secureSession,
			int useCounter) throws OpenCardException {
		try (InputStream in = new FileInputStream(pkcs12File)) {
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			pkcs12.load(in, pin);
			return new SmartCardHSMCardService(path, pkcs12, pin, secureSession, useCounter);
		} catch (GeneralSecurityException | IOException e) {
			throw new OpenCardException("Cannot load token " + path + " from " + pkcs12File, e);
		}
	}

	/**
	 * The key id: the certificate's Subject Key Identifier, else the SHA-1 of its public key bits.
	 */
	private static byte[] keyId(X509Certificate cert) throws GeneralSecurityException, IOException {
		byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if (ext != null) {
			return SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getKeyIdentifier();
		}
		byte[] bits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
		return MessageDigest.getInstance("SHA-1").digest(bits);
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the alias of the key with that key id, or null if the token has none
	 */
	public String getAliasForKeyId(byte[] keyId) {
		for (Map.Entry<String, KeyStore.Entry> e : entries.entrySet()) {
			if (e.getValue() instanceof KeyStore.PrivateKeyEntry pke
					&& Arrays.equals(((SmartCardHSMKey) pke.getPrivateKey()).getKeyId(), keyId)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Status of the user PIN, number 0x81 or 1 (path ignored).
	 */
	@Override
	public PasswordStatus getPasswordStatus(byte[] path, int number) throws OpenCardException {
		if (number != 0x81 && number != 1) {
			throw new OpenCardException("No password " + number + " on token " + this.path);
		}
		return pinStatus;
	}

	public boolean isSecureAuthenticatedSession() {
		return secureSession;
	}

	/**
	 * The UID of the device's default key domain: SHA-256 over the certificate of the first key (by alias) it was
	 * loaded with.
	 */
	public byte[] getDefaultKeyDomainUID() {
		return defaultKeyDomainUID.clone();
	}

	/**
	 * The additional key domains: none on a token loaded from PKCS#12.
	 */
	public List<KeyDomain> getKeyDomains() throws OpenCardException {
		return Collections.emptyList();
	}
}
