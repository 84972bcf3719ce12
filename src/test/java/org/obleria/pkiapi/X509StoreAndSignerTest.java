/*
 * Tests how X509CertificateStore files certificates into holders, how X509CertificateHolder reads
 * them back from the database, and how HSMSigner gets its status and key from tokens registered in
 * the HSM service. cert builds small EC chains with key identifiers, so the store can link each
 * certificate to its issuer's holder. holder reloads a holder by id to show what was persisted.
 * The signer test swaps the provider registered for /token1 and puts the original back in finally.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.holder.X509CertificateHolder;
import org.obleria.pkidm.signer.HSMSigner;
import org.obleria.pkihsmsrv.HSMService;

/**
 * The holder and chain rules of X509CertificateStore, X509CertificateHolder on the database, and
 * HSMSigner on the stand-in tokens.
 */
class X509StoreAndSignerTest extends ApiTestBase {

	/**
	 * Uses the provider's default EC parameters; only key identifiers and signatures matter here.
	 */
	static KeyPair keyPair() throws Exception {
		return KeyPairGenerator.getInstance("EC").generateKeyPair();
	}

	/**
	 * A certificate with subject key identifier, and authority key identifier when not self-signed.
	 */
	static X509Certificate cert(String subject, KeyPair subjectKeys, X509Certificate issuer, KeyPair issuerKeys, boolean aki) throws Exception {
		// With a null issuer the certificate is self-signed, so its issuer name equals the subject
		// and issuerKeys should be the subject's own pair.
		X500Principal issuerName = issuer == null ? new X500Principal(subject) : issuer.getSubjectX500Principal();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// The serial comes from System.nanoTime, so it varies per call. Validity runs one day
		// (86400000 ms) from now.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(System.nanoTime()), new Date(),
				new Date(System.currentTimeMillis() + 86400000L), new X500Principal(subject), subjectKeys.getPublic());
		// The subject key identifier is always added; the store reports it as the certificate's
		// key id.
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKeys.getPublic()));
		if (issuer != null && aki) {
			// Passing false for aki leaves the extension out, so the store cannot find the issuer.
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
	}

	/**
	 * Loads the holder row afresh, so assertions see what was persisted rather than an object held
	 * in memory.
	 */
	static X509CertificateHolder holder(Long id) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return new X509CertificateHolder(handle.attach(HolderDAO.class).getHolder(id));
		}
	}

	@Test
	void importsChainIntoHolderTree() throws Exception {
		KeyPair rootKeys = keyPair(), subKeys = keyPair();
		X509Certificate root = cert("CN=Root", rootKeys, null, rootKeys, false);
		X509Certificate sub = cert("CN=Sub", subKeys, root, rootKeys, true);
		// Importing the sub certificate before its issuer is stored fails.
		assertThrows(CertificateException.class, () -> X509CertificateStore.importCertificate(sub, null, true, null));

		CertificateDTO rootDTO = X509CertificateStore.importCertificate(root, null, true, null);
		assertEquals(1, rootDTO.getLinkDir());
		Long subject = subject("System", "sub owner", null);
		// Imported with an owner subject; the holder takes that subject and is linked under the
		// root's holder through the authority key identifier.
		CertificateDTO subDTO = X509CertificateStore.importCertificate(sub, subject, true, 7L);
		X509CertificateHolder subHolder = holder(subDTO.getHolderId());
		assertEquals("CN=Sub", subHolder.getName());
		assertEquals(subject, subHolder.getSubjectId());
		assertEquals(rootDTO.getHolderId(), subHolder.getParent().getId());
		// The self-signed root's holder has no parent.
		assertNull(subHolder.getParent().getParent());
		assertEquals(sub, subHolder.getCurrentCertificate());
		// With true as the third argument the imported certificate becomes current, and the DTO's
		// key id is the subject key identifier.
		assertArrayEquals(X509CertificateStore.getSubjectKeyId(sub), subDTO.getKeyId());

		// Re-importing the same certificate returns the existing row.
		assertEquals(subDTO.getId(), X509CertificateStore.importCertificate(sub, null, true, null).getId());
		X509Certificate renewed = cert("CN=Sub", subKeys, root, rootKeys, true);
		// A new certificate with the same name and key lands in the same holder. With false, the
		// current certificate stays the earlier one.
		CertificateDTO renewedDTO = X509CertificateStore.importCertificate(renewed, null, false, null);
		assertEquals(subDTO.getHolderId(), renewedDTO.getHolderId());
		assertEquals(sub, holder(subDTO.getHolderId()).getCurrentCertificate());

		X509Certificate noAki = cert("CN=Other", keyPair(), root, rootKeys, false);
		// Without an authority key identifier the issuer is not found, even though the root is
		// stored, and the import fails.
		assertThrows(CertificateException.class, () -> X509CertificateStore.importCertificate(noAki, null, true, null));
	}

	@Test
	void holderStoresCertificateAndFindsSigner() throws Exception {
		KeyPair keys = keyPair();
		X509Certificate first = cert("CN=Signer", keys, null, keys, false);
		X509CertificateHolder holder = holder(X509CertificateStore.importCertificate(first, null, false, null).getHolderId());
		// Imported with false, the holder has no current certificate, and no signer row exists
		// yet.
		assertNull(holder.getCurrentCertificate());
		assertNull(holder.getSigner());

		X509Certificate second = cert("CN=Signer", keys, null, keys, false);
		// storeCertificate with true makes the new certificate current. The holder is reloaded
		// afterwards, since the earlier instance was read before the store.
		Long certId = holder.storeCertificate(second, true, null);
		holder = holder(holder.getId());
		assertEquals(certId, holder.getCurrentCertificateDTO().getId());
		assertEquals(second, holder.getCurrentCertificate());
		// The signer is found through its holder and the key id of the current certificate.
		execute("INSERT INTO signer (holder_id, name, key_id) VALUES (?, 'signer 1', ?)", holder.getId(), X509CertificateStore.getSubjectKeyId(second));
		assertEquals("signer 1", holder.getSigner().getName());
	}

	@Test
	void signerStatusFollowsToken() throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("etc/token1.p12")) {
			p12.load(in, "123456".toCharArray());
		}
		// The token file is read directly to get the key id of the certificate under the alias
		// operator.
		byte[] keyId = X509CertificateStore.getSubjectKeyId((X509Certificate) p12.getCertificate("operator"));
		HSMService hsm = PKIDMContext.getHSMService();
		// The provider currently registered for /token1 is kept, so finally can reconnect it.
		SmartCardHSMProvider connected = hsm.getProvider("/token1");
		byte[] keyDomain = connected.getSmartCardHSMCardService().getDefaultKeyDomainUID();
		try {
			// A key domain other than the token's, or a key id the token does not hold, gives
			// OFFLINE.
			assertEquals(HSMSigner.Status.OFFLINE, new HSMSigner(new SignerDTO(1L, 1L, "op", keyId, new byte[32], null, null)).getStatus());
			assertEquals(HSMSigner.Status.OFFLINE, new HSMSigner(new SignerDTO(1L, 1L, "op", new byte[20], keyDomain, null, null)).getStatus());

			// Each row gives the last two arguments for SmartCardHSMCardService.load, the expected
			// status and whether getKey returns a key. Only the middle row yields EXPIRED with no
			// key.
			Object[][] cases = { { false, -1, HSMSigner.Status.ONLINE, true }, { true, 0, HSMSigner.Status.EXPIRED, false },
					{ true, -1, HSMSigner.Status.READY, true } };
			for (Object[] c : cases) {
				// Connecting a new provider under /token1 replaces the one that HSMSigner
				// instances created afterwards see.
				hsm.connect("/token1", new SmartCardHSMProvider(SmartCardHSMCardService.load("/token1", "etc/token1.p12", "123456".toCharArray(), (Boolean) c[0], (Integer) c[1])));
				HSMSigner signer = new HSMSigner(new SignerDTO(1L, 1L, "op", keyId, keyDomain, null, null));
				assertEquals(c[2], signer.getStatus());
				assertEquals(c[3], signer.getKey() != null);
				// The label is the token's key label, operator, in every case.
				assertEquals("operator", signer.getLabel());
			}
			SmartCardHSMKey key = (SmartCardHSMKey) new HSMSigner(new SignerDTO(1L, 1L, "op", keyId, keyDomain, null, null)).getKey();
			assertNotNull(key);
			assertArrayEquals(keyId, key.getKeyId());
		} finally {
			// Restores the original provider even when an assertion fails.
			hsm.connect("/token1", connected);
		}
	}
}
