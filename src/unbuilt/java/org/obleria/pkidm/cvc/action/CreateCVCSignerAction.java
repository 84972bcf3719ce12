package org.obleria.pkidm.cvc.action;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedList;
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
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.cvc.CVCTools;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to create a new CV Certificate signer on a smart token.
 */
public abstract class CreateCVCSignerAction<T extends ServiceRequest> implements ServiceRequestAction {


    private final Logger logger = LoggerFactory.getLogger(CreateCVCSignerAction.class);

    protected T serviceRequest;

    // Token that will generate the key
    protected String tokenPath;

    // Key domain identifier
    protected byte[] keyDomainUID;

    protected SmartCardHSMProvider provider;

    // Key store of the token
    private KeyStore keyStore;

    // Certificate Holder Reference of the new signer
    private String chr;

    // String to identify the key on the token
    private String label;

    /**
     * Policy for a key already present under the label on the token.
     */
    protected enum KeyHandling { FAIL, DELETE, USE, REUSE }

    // How to handle already existing keys on the token
    protected KeyHandling existingKey = KeyHandling.FAIL;

    // Issuing principal of the certificate 
    protected Long issuerId;

    // Database id of the holder
    protected Long holderId;

    // Short name of the holder
    protected String holderName;

    // Holder instance handling holders on a smart token
    protected CVCertificateHolder holder;

    // a holder can have many signer
    private int signerNo;

    // Database signer representation.
    protected SignerDTO signerDTO;

    // The public key to be signed
    protected CardVerifiableCertificate atreq;

    public CreateCVCSignerAction(T serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    @Override
    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    public boolean preFlightCheck() {
        // Override to perform additional validation
        return true;
    }

    /**
     * Reports failure through the action info and returns false instead of throwing.
     */
    public boolean isReady() {
        try {
            assertReady();
            return true;
        } catch (Exception e) {
            serviceRequest.setActionInfo(e.getMessage());
        }
        return false;
    }


    /**
     * Some basic checks wether token is connected and authorized for signer generation
     */
    protected void assertReady() {
        if (!preFlightCheck()) {
            throw new ServiceRequestActionException("Precondition for service request not fulfilled");                
        }

        HSMService hsmService = PKIDMContext.getHSMService();

        // Later steps use this provider, so assertReady must run before key generation.
        provider = hsmService.getProvider(tokenPath);
        if (provider == null) {
            throw new ServiceRequestActionException("Token " +tokenPath+ " is not connected");                
        }
        try {
            // Fails unless the password status reported for reference 1 is VERIFIED.
            if(provider.getSmartCardHSMCardService().getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
                throw new ServiceRequestActionException("Token " +tokenPath+ " is not authenticated");                              
            }
        } catch (CardServiceException | CardTerminalException e) {
            logger.error("Device error", e);
            throw new ServiceRequestActionException("Error while processing token " +tokenPath, e);                            
        }
    }


    /**
     * Called to add additional information to a newly created holder
     * 
     * @param dto A pre-filled holder object with basis information to be updated
     */
    protected void amendNewHolder(HolderDTO dto) {
    }

    /**
     * Called to add additional information to an existing holder 
     * 
     * @param dto the existing holder object
     * @return true if the object has been changed, if false then not write to database will happen
     */
    protected boolean amendExistingHolder(HolderDTO dto) {
        return false;
    }

    /**
     * Create a new holder database representation of the issued certificates
     * 
     * @return the newly created holder object
     */
    private HolderDTO createHolder() {
        Jdbi jdbi = PKIDMContext.getJDBI();
        try(Handle handle = jdbi.open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            HolderDTO dto = new HolderDTO();
            dto.setParentId(issuerId);
            // Type 1 matches the lookups in getHolder, so the created holder is found again by
            // name on later calls.
            dto.setCertificateType(1);
            dto.setName(holderName);            
            amendNewHolder(dto);
            return dao.create(dto);
        }
    }

    /**
     * Locate a holder in the database and return a holder instance
     * 
     * @return the holder instance 
     */
    protected CVCertificateHolder getHolder() {
        if(holder != null) {
            return holder;
        }
        HolderDTO dto = null;
        try(Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            // Look up the holder id unless already specified
            if(holderId == null || holderId <= 0) {
                if(issuerId == null) {
                    // No issuer specified, try to locate a root holder  
                    holderId = dao.getRootHolderId(1, holderName);                    
                } else {
                    holderId = dao.getHolderId(1, issuerId, holderName);
                }
            }
            if(holderId != null && holderId > 0) {
                dto = dao.getHolder(holderId);
            }
        }
        // A holder not found by id or name is created, with the issuer as parent.
        if(dto == null) {
            dto = createHolder();
        } else {
            // Existing holders are only written back when a subclass reports a change.
            if(amendExistingHolder(dto)) {
                try(Handle handle = PKIDMContext.getJDBI().open()) {
                    HolderDAO dao = handle.attach(HolderDAO.class);
                    dao.updateSubjectId(dto.getSubjectId(), dto.getId());
                    dao.updateContent(dto.getContent(), dto.getId());
                    dao.updateType(dto.getType(), dto.getId());                        
                }
            }
        }
        holderId = dto.getId();
        holder = new CVCertificateHolder(dto);
        return holder;
    }

    /**
     * Get elliptic curve name
     * 
     * @return the name of the ellyptic curve 
     */
    protected String getCurve() {
        // Only called for root holders, because a holder with a parent takes its curve from the
        // issuer certificate; subclasses that create root signers must override this.
        throw new RuntimeException("Base class can not provide domain parameter");
    }


    /**
     * Called to modify a key specification, i.e. to specify an usage qualifier or set a key domain 
     * 
     * @param spec The preset specification
     */
    protected void amendKeySpecification(SmartCardHSMPrivateKeySpec spec) {
    }

    /**
     * Create a unique textual key identifier for the new or existing key entry on the smart token
     * 
     * @return the name for the key entry
     */
    protected String getLabel() {
        // Cached, so every call after the first returns the same label, even if the holder or
        // signer count changes.
        if(label != null) {
            return label;
        }
        String number = ""+getSignerNo();
        // Append the signer number, padded with leading zeroes, to the holder name
        chr = holder.getName() + ("00000".substring(number.length())) + number;

        label = chr;
        CVCertificateHolder parent = holder.getParent();
        while(parent != null) {
            // Prefixes each ancestor name, so root ROOT, parent CA and chr DEV00003 give
            // ROOT/CA/DEV00003.
            label = parent.getName() + "/" + label;
            parent = parent.getParent();
        }
        return label;
    }

    /**
     * Get Key specification based on holder information stored in the database
     * 
     * @return SmartCardHSMParameterSpec
     * @throws OpenCardException
     */
    protected SmartCardHSMParameterSpec getKeySpec() throws OpenCardException {
        CVCertificateHolder parent = holder.getParent();
        CardVerifiableCertificate issuerCert = null;

        // A root holder has no parent, so it gets no issuer certificate and no CAR.
        if(parent != null) {
            // For certificates other than root, verify the certificate chain before issuing a new certificate
            LinkedList<CardVerifiableCertificate>caCert = parent.getCertificateChain();
            try {
                CVCTools.validateChain(caCert);
            } catch (GeneralSecurityException e) {
                throw new CardServiceException("Certificate chain did not validate.", e);
            }
            // The first chain element serves as the issuer certificate for the domain parameters
            // and the CAR.
            issuerCert = caCert.getFirst();
        }

        SmartCardHSMECPrivateKeySpec spec;

        if(issuerCert != null) {
            spec = new SmartCardHSMECPrivateKeySpec(issuerCert.getECParameterSpec());
        } else {
            spec = new SmartCardHSMECPrivateKeySpec(new ECGenParameterSpec(getCurve()));
        }

        // A null UID, or the token's default UID, leaves the key domain unset; any other UID must
        // match a key domain that has been created, or this fails.
        if(keyDomainUID != null) {
            SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
            if(!Arrays.equals(keyDomainUID, service.getDefaultKeyDomainUID())) {
                boolean found = false;
                List<KeyDomain> keyDomains = service.getKeyDomains();
                for(KeyDomain kd : keyDomains) {
                    if(kd.isCreated() && Arrays.equals(keyDomainUID, kd.getKeyDomainUID())) {
                        spec.setKeyDomain(kd);
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    throw new CardServiceException("Could not located key domain " + HexString.hexify(keyDomainUID));
                }
            }
        }
        // getLabel must run before setCHR because it is what assigns chr.
        String label = getLabel();

        spec.setCHR(chr);
        if(issuerCert != null) {
            spec.setCAR(issuerCert.getCertificateHolderReference().toString());
        }
        amendKeySpecification(spec);
        return new SmartCardHSMParameterSpec(label, spec);
    }

    /**
     * Get signer number to be used as part of the CHR for the new certificate
     * 
     * @return The signer number to use 
     */
    private int getSignerNo() {
        // Zero means not yet computed; the count is taken once so the label, CHR and the number
        // stored on the holder all agree.
        if(signerNo == 0) {
            signerNo = holder.countSigner() + 1;            
        }
        return signerNo;
    }

    /**
     * Called to amend a new signer object that needs to be stored to the database
     * 
     * @param dto The signer object to be amended
     */
    protected void ammendNewSigner(SignerDTO dto) {
    }

    /**
     * Handle key generation and storage on the smart token 
     * 
     * @throws Exception
     */
    protected void generateSignerKeyPair() throws Exception  {
        // Must run first: getLabel dereferences holder, and the signer record needs
        // holder.getId().
        getHolder();
        keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);        
        keyStore.load(null, null);


        SmartCardHSMPrivateKey prk = null;
        // FAIL rejects an existing key, DELETE removes it and generates a new one, and USE and
        // REUSE take it; REUSE also demands that the key exists, while USE generates one when it
        // is absent.
        if(keyStore.containsAlias(getLabel())) {
            if(existingKey == KeyHandling.FAIL) {
                throw new CardServiceException("A key with label " + getLabel() + " does already exist");
            } else if(existingKey == KeyHandling.DELETE) {
                keyStore.deleteEntry(getLabel());
                logger.info("Existing key " + getLabel() + " on hsm removed");
            } else {
                // The key is read without a password.
                Key key = keyStore.getKey(getLabel(), null);
                if(key instanceof SmartCardHSMPrivateKey) {
                    prk = (SmartCardHSMPrivateKey)key;
                } else {
                    throw new CardServiceException("Existing key with label " + getLabel() + " is not a asymmetric key");                    
                }
            }
        } else {
            if(existingKey == KeyHandling.REUSE) {
                throw new CardServiceException("A key with label " + getLabel() + " does not exist");    
            }        
        }

        // prk is null when no key existed or the existing one was deleted.
        if(prk == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
            SmartCardHSMParameterSpec spec = getKeySpec();
            kpg.initialize(spec, null);

            KeyPair kp = kpg.generateKeyPair();
            prk = (SmartCardHSMPrivateKey)kp.getPrivate();
        }

        KeyDomain kd = prk.getKeyDomain();
        byte[] keyDomain;
        // A key without a key domain is recorded under the token's default key domain UID.
        if(kd == null) {
            keyDomain = provider.getSmartCardHSMCardService().getDefaultKeyDomainUID();
        } else {
            keyDomain = kd.getKeyDomainUID();
        }

        byte[] keyId = prk.getKeyId();

        // The public key is read from the certificate entry under the label; without it no signer
        // record is written.
        atreq = (CardVerifiableCertificate) keyStore.getCertificate(getLabel());
        if (atreq == null) {
            throw new CardServiceException("The key with label " + getLabel() + " does not have a public key");        
        }
        // When they differ, the stored key id follows the certificate's subject public key
        // identifier, not the one the key reports.
        if(!Arrays.equals(keyId, atreq.getSubjectPublicKeyIdentifier())) {
            logger.warn("Key identifier does not match subject public key identifier, changing key identifier.");
            keyId = atreq.getSubjectPublicKeyIdentifier();
        }

        try(Handle handle = PKIDMContext.getJDBI().open()) {
            SignerDAO sdao = handle.attach(SignerDAO.class);
            signerDTO = new SignerDTO(0L, holder.getId(), chr, keyId, keyDomain, null, null);
            ammendNewSigner(signerDTO);
            sdao.create(signerDTO);

            HolderDAO hdao = handle.attach(HolderDAO.class);
            // Stores the same signer number used in the label and CHR.
            hdao.updateSignerNo((long)getSignerNo(), holder.getId());
        }

        serviceRequest.updateDetails(getLabel());
    }


    /**
     * Store a newly generated certificate to the smart token
     * 
     * @param cert the certificate to store under the key label
     * @throws KeyStoreException
     */
    protected void storeCertificate(CardVerifiableCertificate cert) throws KeyStoreException {
        // keyStore is only set in generateSignerKeyPair, so this must be called after it.
        keyStore.setCertificateEntry(getLabel(), cert);
    }


    /**
     * Override to perform additional processing steps (e.g. Key backup)
     * @return the state content to commit, or null
     * @throws Exception 
     */
    protected ServiceRequestStateContent postProcess() throws Exception {
        return null;
    }


    @Override
    public JSONActionResult execute() {

        try {
            assertReady();
            generateSignerKeyPair();
            ServiceRequestStateContent content = postProcess();
            // content is null unless postProcess is overridden.
            serviceRequest.commit(content);
        } catch (Exception e) {
            logger.error("Signer creation failed", e);
            serviceRequest.setStatusInfo("Creation failed");
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
            return new JSONActionResult(ServiceRequestActionStates.FAILED, e.getMessage());
        }
        return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Signer created");
    }

}
