/*
 * Stand-in for the EJBCA CA server behind the web service (EJBCA cannot be had here): one in-process instance per
 * base URL of ejbca-stub.properties. Its CA keys (EC P-256) and certificates are made on first use and kept for the
 * life of the JVM; certificates are issued from PKCS#10 requests under the configured profiles.
 */
package org.ejbca.core.protocol.ws.client.gen;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * In-process CA server. forUrl reads ejbca-stub.properties once and returns the instance whose
 * configured URL, trimmed and without trailing slashes, equals the argument. It builds that
 * instance's CAs, end entity profiles and certificate profiles on first call and keeps it for the
 * life of the JVM. certificateRequest resolves the end entity profile by name, then the CA and the
 * certificate profile within it. It then decodes and verifies the PKCS#10 request, checks its key
 * against the profile and signs a certificate. The maps are filled only during construction;
 * forUrl is synchronized, the other methods are not.
 */
class EjbcaWSImpl implements EjbcaWS {
	private static final Map<String, EjbcaWSImpl> INSTANCES = new HashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Provider BC = new BouncyCastleProvider();
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
	private static Properties config;

	private record CA(String name, int id, X509CertificateHolder cert, PrivateKey key, CA issuer) {
	}

	private record Eep(int id, String name, List<String> cas, List<Integer> cps) {
	}

	private record Cp(int id, String name, List<String> algorithms, List<String> curves, List<Long> bitLengths) {
	}

	private final String prefix;
	private final Map<String, CA> cas = new LinkedHashMap<>();
	private final Map<Integer, Eep> eeps = new LinkedHashMap<>();
	private final Map<Integer, Cp> cps = new LinkedHashMap<>();

	/**
	 * @param url
	 *            base URL of the instance
	 * @return the instance configured for the URL, made on first use, or null if there is none
	 */
	static synchronized EjbcaWSImpl forUrl(String url) {
		if (config == null) {
			Properties p = new Properties();
			try (InputStream in = EjbcaWSImpl.class.getResourceAsStream("/ejbca-stub.properties")) {
				if (in == null) {
					throw new IllegalStateException("ejbca-stub.properties not found on the classpath");
				}
				p.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			config = p;
		}
		for (String i : list(config.getProperty("instances", ""))) {
			if (url.equals(config.getProperty(i + ".url", "").trim().replaceAll("/+$", ""))) {
				return INSTANCES.computeIfAbsent(url, u -> new EjbcaWSImpl(i));
			}
		}
		return null;
	}

	private EjbcaWSImpl(String instance) {
		prefix = instance + ".";
		try {
			for (String name : list(get("cas"))) {
				ca(name);
			}
		} catch (Exception e) {
			throw new IllegalStateException("CA setup of EJBCA instance " + instance + " failed: " + e, e);
		}
		for (String id : list(get("eeps"))) {
			String p = "eep." + id + ".";
			eeps.put(Integer.valueOf(id), new Eep(Integer.parseInt(id), get(p + "name"), list(get(p + "cas")),
					list(get(p + "cps")).stream().map(Integer::valueOf).toList()));
		}
		for (String id : list(get("cps"))) {
			String p = "cp." + id + ".";
			cps.put(Integer.valueOf(id), new Cp(Integer.parseInt(id), get(p + "name"), list(get(p + "keyalgorithms")),
					list(get(p + "eccurves")), list(get(p + "bitlengths")).stream().map(Long::valueOf).toList()));
		}
	}

	private String get(String key) {
		return config.getProperty(prefix + key, "").trim();
	}

	private static List<String> list(String value) {
		return value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
	}

	/** Get the named CA, making it (and its issuers) with a new key pair and certificate if not yet done. */
	private CA ca(String name) throws Exception {
		CA ca = cas.get(name);
		if (ca != null) {
			return ca;
		}
		String issuerName = get("ca." + name + ".issuer");
		CA issuer = issuerName.isEmpty() || issuerName.equalsIgnoreCase("none") ? null : ca(issuerName);
		X500Name dn = dn(get("ca." + name + ".dn"));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
		KeyPair kp = gen.generateKeyPair();
		SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());
		Date now = new Date();
		long notAfter = now.getTime() + 3650 * DAY;
		if (issuer != null) {
			notAfter = Math.min(notAfter, issuer.cert.getNotAfter().getTime());
		}
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer == null ? dn : issuer.cert.getSubject(),
				serial(), now, new Date(notAfter), dn, key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		if (issuer != null) {
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.cert));
		}
		X509CertificateHolder cert = b
				.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(issuer == null ? kp.getPrivate() : issuer.key));
		ca = new CA(name, get("ca." + name + ".dn").hashCode(), cert, kp.getPrivate(), issuer);
		cas.put(name, ca);
		return ca;
	}

	/** @return the name of the DN string (most specific RDN first, as in RFC 4514), encoded in X.500 order */
	private static X500Name dn(String dn) {
		RDN[] rdns = new X500Name(dn).getRDNs();
		Collections.reverse(Arrays.asList(rdns));
		return new X500Name(rdns);
	}

	private static BigInteger serial() {
		return new BigInteger(64, RANDOM).setBit(63);
	}

	private Eep eep(int id) throws EjbcaException_Exception {
		Eep eep = eeps.get(id);
		if (eep == null) {
			throw new EjbcaException_Exception("unknown end entity profile id " + id);
		}
		return eep;
	}

	/**
	 * All configured profiles are returned without any check of the caller, unlike EJBCA, which
	 * lists only those the caller is authorized to use.
	 */
	@Override
	public List<NameAndId> getAuthorizedEndEntityProfiles() {
		return eeps.values().stream().map(e -> new NameAndId(e.name, e.id)).toList();
	}

	@Override
	public List<NameAndId> getAvailableCAsInProfile(int entityProfileId) throws EjbcaException_Exception {
		return eep(entityProfileId).cas.stream().map(cas::get).map(c -> new NameAndId(c.name, c.id)).toList();
	}

	@Override
	public List<NameAndId> getAvailableCertificateProfiles(int entityProfileId) throws EjbcaException_Exception {
		return eep(entityProfileId).cps.stream().map(cps::get).map(c -> new NameAndId(c.name, c.id)).toList();
	}

	@Override
	public List<Certificate> getLastCAChain(String caName) throws CADoesntExistsException_Exception, EjbcaException_Exception {
		CA ca = cas.get(caName);
		if (ca == null) {
			throw new CADoesntExistsException_Exception("CA " + caName + " does not exist");
		}
		List<Certificate> chain = new ArrayList<>();
		try {
			for (; ca != null; ca = ca.issuer) {
				chain.add(new Certificate(ca.cert.getEncoded()));
			}
		} catch (IOException e) {
			throw new EjbcaException_Exception("encoding CA certificate failed: " + e.getMessage());
		}
		return chain;
	}

	@Override
	public byte[] getProfile(int profileId, String profileType)
			throws EjbcaException_Exception, UnknownProfileTypeException_Exception {
		if (!"cp".equals(profileType)) {
			throw new UnknownProfileTypeException_Exception("unknown profile type " + profileType);
		}
		Cp cp = cps.get(profileId);
		if (cp == null) {
			throw new EjbcaException_Exception("unknown certificate profile id " + profileId);
		}
		// Only these three fields are encoded, unlike EJBCA, which returns the whole certificate
		// profile.
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("availablekeyalgorithms", new ArrayList<>(cp.algorithms));
		map.put("availableeccurves", new ArrayList<>(cp.curves));
		map.put("availablebitlengths", new ArrayList<>(cp.bitLengths));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(bos)) {
			encoder.writeObject(map);
		}
		return bos.toByteArray();
	}

	@Override
	public CertificateResponse certificateRequest(UserDataVOWS userData, String requestData, int requestType,
			String hardTokenSN, String responseType)
			throws AuthorizationDeniedException_Exception, CADoesntExistsException_Exception, EjbcaException_Exception {
		// Only PKCS#10 requests and plain certificate responses are accepted, and no end entity is
		// kept. EJBCA also takes other request and response types and adds or updates the end
		// entity.
		if (requestType != CERT_REQ_TYPE_PKCS10) {
			throw new EjbcaException_Exception("unsupported request type " + requestType);
		}
		if (!RESPONSETYPE_CERTIFICATE.equals(responseType)) {
			throw new EjbcaException_Exception("unsupported response type " + responseType);
		}
		String eepName = userData.getEndEntityProfileName();
		Eep eep = eeps.values().stream().filter(e -> e.name.equals(eepName)).findFirst().orElseThrow(
				() -> new AuthorizationDeniedException_Exception("not authorized to end entity profile " + eepName));
		CA ca = cas.get(userData.getCaName());
		if (ca == null) {
			throw new CADoesntExistsException_Exception("CA " + userData.getCaName() + " does not exist");
		}
		if (!eep.cas.contains(ca.name)) {
			throw new EjbcaException_Exception("CA " + ca.name + " not available in end entity profile " + eepName);
		}
		String cpName = userData.getCertificateProfileName();
		Cp cp = eep.cps.stream().map(cps::get).filter(c -> c.name.equals(cpName)).findFirst().orElseThrow(
				() -> new EjbcaException_Exception("certificate profile " + cpName + " not available in end entity profile " + eepName));
		try {
			PKCS10CertificationRequest req = new PKCS10CertificationRequest(
					Base64.getMimeDecoder().decode(requestData.replaceAll("-----[^-]*-----", "")));
			SubjectPublicKeyInfo key = req.getSubjectPublicKeyInfo();
			if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(key))) {
				throw new EjbcaException_Exception("PKCS#10 signature does not verify");
			}
			checkKey(cp, key);
			return new CertificateResponse(issue(ca, userData, key).getEncoded());
		} catch (EjbcaException_Exception e) {
			throw e;
		} catch (Exception e) {
			throw new EjbcaException_Exception("certificate request failed: " + e);
		}
	}

	/** Check that the certificate profile allows the key's algorithm and curve or bit length. */
	private static void checkKey(Cp cp, SubjectPublicKeyInfo key) throws EjbcaException_Exception, IOException {
		ASN1ObjectIdentifier algorithm = key.getAlgorithm().getAlgorithm();
		if (algorithm.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
			if (!cp.algorithms.contains("ECDSA")) {
				throw new EjbcaException_Exception("key algorithm ECDSA not allowed by certificate profile " + cp.name);
			}
			String curve = null;
			if (key.getAlgorithm().getParameters() instanceof ASN1ObjectIdentifier oid) {
				curve = SECNamedCurves.getName(oid) != null ? SECNamedCurves.getName(oid) : ECNamedCurveTable.getName(oid);
			}
			if (!cp.curves.contains(curve)) {
				throw new EjbcaException_Exception("EC curve " + curve + " not allowed by certificate profile " + cp.name);
			}
		} else if (algorithm.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			if (!cp.algorithms.contains("RSA")) {
				throw new EjbcaException_Exception("key algorithm RSA not allowed by certificate profile " + cp.name);
			}
			long bits = RSAPublicKey.getInstance(key.parsePublicKey()).getModulus().bitLength();
			if (!cp.bitLengths.contains(bits)) {
				throw new EjbcaException_Exception("RSA key length " + bits + " not allowed by certificate profile " + cp.name);
			}
		} else {
			throw new EjbcaException_Exception("key algorithm " + algorithm + " not allowed by certificate profile " + cp.name);
		}
	}

	/** Issue a certificate for the key, with subject and subjectAltName from the user data, signed by the CA. */
	private static X509CertificateHolder issue(CA ca, UserDataVOWS user, SubjectPublicKeyInfo key) throws Exception {
		if (user.getSubjectDN() == null) {
			throw new EjbcaException_Exception("no subject DN");
		}
		List<GeneralName> names = new ArrayList<>();
		if (user.getSubjectAltName() != null) {
			for (String entry : user.getSubjectAltName().split(",")) {
				int eq = entry.indexOf('=');
				String type = eq < 0 ? entry.trim() : entry.substring(0, eq).trim();
				if (type.equalsIgnoreCase("dNSName")) {
					names.add(new GeneralName(GeneralName.dNSName, entry.substring(eq + 1).trim()));
				} else if (type.equalsIgnoreCase("rfc822Name")) {
					names.add(new GeneralName(GeneralName.rfc822Name, entry.substring(eq + 1).trim()));
				} else if (!type.isEmpty()) {
					throw new EjbcaException_Exception("unsupported subjectAltName entry " + entry.trim());
				}
			}
		}
		if (user.getEmail() != null && !user.getEmail().isBlank()) {
			names.add(new GeneralName(GeneralName.rfc822Name, user.getEmail().trim()));
		}
		// Validity is fixed at 365 days, capped by the CA certificate's end, where EJBCA takes it
		// from the certificate profile.
		Date now = new Date();
		Date notAfter = new Date(Math.min(now.getTime() + 365 * DAY, ca.cert.getNotAfter().getTime()));
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(ca.cert.getSubject(), serial(), now, notAfter,
				dn(user.getSubjectDN()), key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca.cert));
		if (!names.isEmpty()) {
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
		}
		return b.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(ca.key));
	}
}
