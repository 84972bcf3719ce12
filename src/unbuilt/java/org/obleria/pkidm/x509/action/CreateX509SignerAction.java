/*
 * Service request action that generates or takes over an EC key on a SmartCard-HSM token and
 * records it as a new signer of an X.509 holder, creating the holder when none is found. execute
 * first runs isReady, which resolves the token's provider and requires a verified password. It
 * then runs generateSignerKeyPair, which resolves the holder, builds the key label from holder
 * names and signer number, treats an existing key according to existingKey, and stores the signer
 * and the holder's new signer number. Subclasses set the protected fields such as tokenPath,
 * issuerId and holderName, must supply getCurve, and may amend holder, key specification and
 * signer through the hook methods. The fields provider, holder and keyStore are filled by these
 * steps in turn, so storeCertificate and getLabel only work after generateSignerKeyPair has
 * resolved them.
 */
package org.obleria.pkidm.x509.action;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.holder.X509CertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for the creation of a x509 signer and optionally the holder object.
 * The keys are generated on the HSM.
 * <p>
 * @param <T> type of the service request
 */
public abstract class CreateX509SignerAction<T extends ServiceRequest> implements ServiceRequestAction {
    private final Logger       logger       = LoggerFactory.getLogger(CreateX509SignerAction.class);

    protected T                serviceRequest;

    protected String           tokenPath;
    protected byte[]           keyDomainUID;
    protected SmartCardHSMProvider provider;
    private KeyStore keyStore;

    private String          signername;
    private String          label;

    /**
     * If the label already exists, FAIL throws, DELETE removes the key and generates a new one,
     * and USE and REUSE take the existing key. If the label does not exist, REUSE throws and the
     * others generate a new key.
     */
    protected enum KeyHandling { FAIL, DELETE, USE, REUSE };
    protected KeyHandling existingKey = KeyHandling.FAIL;

    protected Long             issuerId;
    protected Long             holderId;
    protected String           holderName;
    protected X509CertificateHolder holder;

    /**
     * Zero means not yet computed; getSignerNo fills it once and keeps it.
     */
    private int               signerNo;
    protected SignerDTO       signerDTO;
    protected Certificate     atreq;

    /**
     * Constructor.
     * @param serviceRequest service request the action belongs to
     */
    public CreateX509SignerAction(T serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    /*
     * (non-Javadoc)
     * @see org.obleria.pkidm.action.ServiceRequestAction#getServiceRequest()
     */
    @Override
    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    public boolean isReady() {
        HSMService hsmService = PKIDMContext.getHSMService();
        // Stored in a field because getKeySpec and generateSignerKeyPair use it later, so isReady
        // must run before them.
        provider = hsmService.getProvider(tokenPath);

        if (provider == null) {
            serviceRequest.setActionInfo("Token " + tokenPath + " is not connected");
            return false;
        }

        try {
            // Only a VERIFIED status counts as ready; any other status, or a device error, sets
            // the action info and returns false.
            if (provider.getSmartCardHSMCardService().getPasswordStatus(null, 1) == CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
                return true;
            }
            serviceRequest.setActionInfo("Token " + tokenPath + " is not authenticated");
        } catch (CardServiceException | CardTerminalException e) {
            logger.error("Device error", e);
            serviceRequest.setActionInfo("Error while processing token " + tokenPath + ": " + e.getMessage());
        }
        return false;
    }

    protected void amendNewHolder(HolderDTO dto) {
    }

    /**
     * Returning true makes getHolder write the subject id, content and type of the existing holder
     * back to the database.
     */
    protected boolean amendExistingHolder(HolderDTO dto) {
        return false;
    }

    /**
     * Creates a holder under issuerId with name holderName; getHolder takes its id from the
     * returned DTO.
     */
    private HolderDTO createHolder() {
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            HolderDTO dto = new HolderDTO();
            dto.setParentId(issuerId);
            dto.setCertificateType(X509CertificateStore.CERTIFICATE_TYPE);
            dto.setName(holderName);
            amendNewHolder(dto);

            return dao.create(dto);
        }
    }

    protected X509CertificateHolder getHolder() {
        if (holder != null) {
            return holder;
        }

        HolderDTO dto = null;
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO   dao;
            dao      = handle.attach(HolderDAO.class);
            // Without a positive holderId the holder is looked up by name: as a root holder when
            // issuerId is null, otherwise below that issuer. A lookup that yields null or a
            // non-positive id leads to creation below.
            if (holderId == null || holderId <= 0) {
                if (issuerId == null) {
                    holderId = dao.getRootHolderId(X509CertificateStore.CERTIFICATE_TYPE, holderName);
                } else {
                    holderId = dao.getHolderId(X509CertificateStore.CERTIFICATE_TYPE, issuerId, holderName);
                }
            }

            if (holderId != null && holderId > 0) {
                dto = dao.getHolder(holderId);
            }
        }

        if (dto == null) {
            dto = createHolder();
        } else if (amendExistingHolder(dto)) {
            try (Handle handle = PKIDMContext.getJDBI().open()) {
                HolderDAO dao;
                dao      = handle.attach(HolderDAO.class);
                dao.updateSubjectId(dto.getSubjectId(), dto.getId());
                dao.updateContent(dto.getContent(), dto.getId());
                dao.updateType(dto.getType(), dto.getId());
            }
        }

        // holderId is updated to the resolved record, and holder is cached so later calls,
        // including those from getLabel and getSignerNo, reuse it.
        holderId = dto.getId();
        holder = new X509CertificateHolder(dto);
        return holder;
    }

    /**
     * Returns the elliptic curve name, like: brainpoolP256r1
     * This method must be provided by derived class.
     * @return name of the curve
     */
    protected String getCurve() {
        // When a subclass does not override this, the exception reaches execute and the request
        // fails.
        throw new RuntimeException("Base class can not provide domain parameter");
    }

    /**
     * Used to amend the keystore private key specification.
     * @param spec key specification
     */
    protected void amendKeySpecification(SmartCardHSMPrivateKeySpec spec) {
    }

    /**
     * Returns the key label, made of the names of the parent holders and the signer name.
     * @return key label
     */
    protected String getLabel() {
        // The label is computed once; this also sets signername, which generateSignerKeyPair
        // stores in the signer row, so getLabel must run before that row is built. It needs
        // holder, so getHolder must have run first.
        if (label != null) {
            return label;
        }

        // Example: holder "CA" with parent "Root" and two existing signers gives signer number 3,
        // signername "CA.3" and label "Root/CA.3". With no existing signer the label is "Root/CA".
        if (getSignerNo() > 1) {
            signername = holder.getName() + "." + getSignerNo();
        } else {
            signername = holder.getName();
        }

        label = signername;

        X509CertificateHolder parent = holder.getParent();
        while (parent != null) {
            label = parent.getName() + "/" + label;
            parent = parent.getParent();
        }

        return label;
    }

    protected SmartCardHSMParameterSpec getKeySpec() throws OpenCardException {
        SmartCardHSMECPrivateKeySpec spec;
        spec = new SmartCardHSMECPrivateKeySpec(new ECGenParameterSpec(getCurve()));

        // When keyDomainUID is null or equals the default domain, no key domain is set on the
        // spec. Otherwise only a created key domain with the same UID is accepted, and none
        // matching throws.
        if (keyDomainUID != null) {
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
            if (!Arrays.equals(keyDomainUID, service.getDefaultKeyDomainUID())) {
                boolean found = false;
                List<KeyDomain> keyDomains = service.getKeyDomains();
                for (KeyDomain kd : keyDomains) {
                    if (kd.isCreated() && Arrays.equals(keyDomainUID, kd.getKeyDomainUID())) {
                        spec.setKeyDomain(kd);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new CardServiceException("Could not located key domain " + HexString.hexify(keyDomainUID));
                }
            }
        }

        String label = getLabel();

        // Called after the key domain is set, so a subclass sees the complete specification and
        // may change it.
        amendKeySpecification(spec);

        return new SmartCardHSMParameterSpec(label, spec);
    }

    /**
     * Get the number of the new signer, which is one more than the number of
     * signers already connected to the holder.
     * @return number of the new signer
     */
    private int getSignerNo() {
        // countSigner is asked only once, so the label and the number stored on the holder use the
        // same value even after the new signer row exists.
        if (signerNo == 0) {
            signerNo = holder.countSigner() + 1;
        }
        return signerNo;
    }

    protected void ammendNewSigner(SignerDTO dto) {
    }

    protected void generateSignerKeyPair() throws Exception {
        // Resolves holder first, because getLabel and getSignerNo read it.
        getHolder();
        keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
        keyStore.load(null, null);

        SmartCardHSMPrivateKey prk = null;

        // Here getLabel runs for the first time, which fixes signername for the signer row.
        if (keyStore.containsAlias(getLabel())) {
            if (existingKey == KeyHandling.FAIL) {
                throw new CardServiceException("A key with label " + getLabel() + " does already exist");
            } else if (existingKey == KeyHandling.DELETE) {
                keyStore.deleteEntry(getLabel());
                logger.info("Existing key " + getLabel() + " on hsm removed");
            } else {
                // Only a SmartCardHSMPrivateKey is accepted as an existing key; any other entry
                // under the label fails the action.
                Key key = keyStore.getKey(getLabel(), null);
                if (!(key instanceof SmartCardHSMPrivateKey)) {
                    throw new CardServiceException("Existing key with label " + getLabel() + " is not a asymmetric key");
                }
                prk = (SmartCardHSMPrivateKey) key;
            }
        } else if (existingKey == KeyHandling.REUSE) {
            throw new CardServiceException("A key with label " + getLabel() + " does not exist");
        }

        // A key is generated when the label was absent (FAIL, DELETE or USE) or its entry was just
        // deleted.
        if (prk == null) {
            KeyPairGenerator  kpg;
            kpg = KeyPairGenerator.getInstance("EC", provider);

            SmartCardHSMParameterSpec spec = getKeySpec();

            kpg.initialize(spec, null);

            KeyPair   kp;

            kp = kpg.generateKeyPair();

            prk = (SmartCardHSMPrivateKey) kp.getPrivate();

        }

        byte[] keyDomain;
        KeyDomain kd = prk.getKeyDomain(); // brings back null if default key domain has been used
        // With no key domain on the key, the token's default key domain UID is recorded instead.
        if (kd == null) {
            keyDomain = provider.getSmartCardHSMCardService().getDefaultKeyDomainUID();
        } else {
            keyDomain = kd.getKeyDomainUID();
        }

        byte[] keyId = prk.getKeyId();
        // The certificate entry under the label carries the public key; without it the signer
        // cannot be recorded.
        atreq = keyStore.getCertificate(getLabel());
        if (atreq == null) {
            throw new CardServiceException("The key with label " + getLabel() + " does not have a public key");
        }

        // For a card verifiable certificate the stored key id follows its subject public key
        // identifier when the two differ.
        if (atreq instanceof CardVerifiableCertificate) {
            CardVerifiableCertificate cvc = (CardVerifiableCertificate) atreq;
            if (!Arrays.equals(keyId, cvc.getSubjectPublicKeyIdentifier())){
                logger.warn("Key identifier does not match subject public key identifier, changing key identifier.");
                keyId = cvc.getSubjectPublicKeyIdentifier();
            }
        }
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            SignerDAO sdao = handle.attach(SignerDAO.class);

            // The signer row links the key id and key domain to the holder; ammendNewSigner may
            // change the DTO before it is created.
            signerDTO = new SignerDTO(Long.valueOf(0), holder.getId(), signername, keyId, keyDomain, null, null);
            ammendNewSigner(signerDTO);
            sdao.create(signerDTO);
            HolderDAO hdao = handle.attach(HolderDAO.class);
            // The holder's signer number is set to the cached number used in the label.
            hdao.updateSignerNo(Long.valueOf(getSignerNo()), holder.getId());
        }

        serviceRequest.updateDetails(getLabel());
    }

    protected void storeCertificate(X509Certificate cert) throws KeyStoreException {
        // Needs keyStore, which only generateSignerKeyPair sets; the certificate goes under the
        // same label as the key.
        keyStore.setCertificateEntry(getLabel(), cert);
    }

    /**
     * Optional processing step. To be implemented in derived class
     * if needed.
     * @return state transition stuff
     * @throws Exception when post processing fails
     */
    protected ServiceRequestStateContent postProcess() throws Exception {
        // A null result is passed to serviceRequest.commit unchanged.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.obleria.pkidm.action.ServiceRequestAction#execute()
     */
    @Override
    public JSONActionResult execute() {
        try {
            // When not ready, the action info set by isReady, or a generic message if none,
            // becomes the exception message handled below.
            if (!isReady()) {
                String status = serviceRequest.getActionInfo();
                if (status == null) {
                    status = "Precondition for service request not fulfilled";
                }
                throw new ServiceRequestActionException(status);
            }

            generateSignerKeyPair();
            ServiceRequestStateContent content = postProcess();
            serviceRequest.commit(content);
        } catch (Exception e) {
            // Any failure, including one from postProcess, commits an error state with the
            // exception message and returns FAILED instead of throwing.
            logger.error("Signer creation failed", e);
            serviceRequest.setStatusInfo("Creation failed");
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
            return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
        }

        return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Signer created");
    }
}
