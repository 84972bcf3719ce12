/*
 * Gives a holder behaviour for card-verifiable certificates. It decodes the current certificate,
 * finds an issuer's certificate by its authority reference, turns certificates into database
 * records, stores or switches the current certificate, labels signers, and builds the chain
 * through parent holders. Issuer lookups match an authority reference against the serial column,
 * which stores each certificate's holder reference, and they search under the parent holder's id.
 * getCertificateChain starts from the current certificate and climbs one parent per step, each
 * time fetching the certificate named by the previous one's authority reference.
 */
package org.obleria.pkidm.holder;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.CVCSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVCertificateHolder extends CertificateHolder {
  final Logger logger = LoggerFactory.getLogger(CVCertificateHolder.class);

  public CVCertificateHolder(HolderDTO dto) {
    super(dto);
  }
  
  public CVCertificateHolder getParent() {
    return super.getParent(CVCertificateHolder.class);
  }

  public CardVerifiableCertificate getCurrentCertificate() {
    CertificateDTO certDTO = getCurrentCertificateDTO();
    // A holder with no current certificate record yields null.
    if (certDTO == null) {
      return null;
    }
    try {
      return new CardVerifiableCertificate(certDTO.getBytes());
    } catch (CertificateException e) {
      throw new RuntimeException("Invalid certificate in database", e);
    }
  }

  /**
   * Searches the parent holder's certificates, or this holder's own when it has no parent, for the
   * single certificate whose serial equals car. More than one match throws, and no match returns
   * null. The handle is closed before the bytes are decoded.
   */
  public CardVerifiableCertificate getIssuingCertificate(CertificationAuthorityReference car) {
    CVCertificateHolder parent = getParent();
    if (parent == null) {
      parent = this;
    }

    List<CertificateDTO> certs;

    try (Handle handle = PKIDMContext.getJDBI().open()) {
      CertificateDAO dao = handle.attach(CertificateDAO.class);
      certs = dao.getCertificateBySerial(parent.getId(), car.toString());
      if (certs.size() > 1) {
        throw new RuntimeException("Certificate chain is not distinct for holder " + parent.getName());
      } else if (certs.size() != 1) {
        return null;
      }
    }

    try {
      return new CardVerifiableCertificate(certs.get(0).getBytes());
    } catch (CertificateException e) {
      throw new RuntimeException("Invalid certificate in database", e);
    }
  }

  protected static CertificateDTO toCertificateDTO(CardVerifiableCertificate cvc) {
    CertificateDTO certDTO = new CertificateDTO();

    try {
      // An encoding failure is swallowed here, leaving the record's bytes unset.
      certDTO.setBytes(cvc.getEncoded());
    } catch (CertificateEncodingException e) {
    }

    String chr = cvc.getCertificateHolderReference().toString();

    certDTO.setKeyId(cvc.getSubjectPublicKeyIdentifier());

    // Requests carry no expiration date, so their expiry stays unset. For certificates the
    // expiration date is fixed at 12:00 UTC and stored as epoch milliseconds.
    if (!cvc.isRequest()) {
      CertificateExpirationDate cxd = cvc.getCVCertificate().getCertificateBody().getCertificateExpirationDate();
      Instant expiration = cxd.getLocalDate().atTime(12, 0, 0).atZone(ZoneId.of("Z")).toInstant();
      certDTO.setExpiry(expiration.toEpochMilli());
    }

    // The references are compared as strings: equal ones mark a self-issued certificate with
    // linkDir 1, and all others get 0.
    if (cvc.getCertificationAuthorityReference().toString().equals(cvc.getCertificateHolderReference().toString())) {
      certDTO.setLinkDir(1);
    } else {
      certDTO.setLinkDir(0);
    }

    // The holder reference stored as the serial is the key that getIssuingCertificate and
    // getCertificateChain match an authority reference against.
    certDTO.setSerial(chr);

    return certDTO;
  }

  public void switchCertificate(Long certId) {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      HolderDAO holderDAO = handle.attach(HolderDAO.class);
      holderDAO.updateCurrentCertificate(certId, getId());
      // Resets the held current record so this object no longer returns the one it replaced.
      currentCertificateDTO = null;
    }
  }

  /**
   * The holder and service request ids are set on the converted record before insert. With
   * makeCurrent, the same handle then points the holder at the new id.
   */
  public Long storeCertificate(CardVerifiableCertificate cvc, boolean makeCurrent, Long srId) {
    CertificateDTO certDTO = toCertificateDTO(cvc);
    certDTO.setHolderId(getId());
    certDTO.setServiceRequestId(srId);

    try (Handle handle = PKIDMContext.getJDBI().open()) {
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      certDAO.create(certDTO);

      if (makeCurrent) {
        HolderDAO holderDAO = handle.attach(HolderDAO.class);
        holderDAO.updateCurrentCertificate(certDTO.getId(), getId());
      }
    }

    return certDTO.getId();
  }
  
  /**
   * Takes the parent's path without its first character, adds "/" and then the signer name. For
   * example, a parent path "/A/B" and signer "k1" give "A/B/k1". A holder without a parent gets
   * the bare signer name.
   */
  public String generateLabel(String signerName) {
    String path = "";

    CVCertificateHolder parent = getParent();
    if (parent != null) {
      path = parent.getPath().substring(1) + "/";
    }

    return path + signerName;
  }

  public CVCSigner getSigner() {
    return getSigner(getCurrentKeyId());
  }
  
  public CVCSigner getSigner(byte[] keyId) {
    CVCSigner signer = getSigner(keyId, CVCSigner.class);
    // Every signer obtained through this holder is relabelled from its parent path before it is
    // returned.
    signer.setLabel(generateLabel(signer.getName()));
    return signer;
  }

  /**
   * The current certificate comes first, followed by one issuer certificate per ancestor holder,
   * ending at the root. A holder without a parent returns a one-element list.
   */
  public LinkedList<CardVerifiableCertificate> getCertificateChain() {
    LinkedList<CardVerifiableCertificate> chain = new LinkedList<>();

    CardVerifiableCertificate cvc = getCurrentCertificate();
    chain.add(cvc);

    CVCertificateHolder parent = getParent();

    if (parent == null) {
      return chain;
    }

    try {
      try (Handle handle = PKIDMContext.getJDBI().open()) {
        CertificateDAO certDAO = handle.attach(CertificateDAO.class);

        while (parent != null) {
          CertificationAuthorityReference car;
          // For an authenticated request, the outer authority reference is followed instead of the
          // inner one.
          if (cvc.getAuthenticatedRequest() != null) {
            car = cvc.getOuterCertificationAuthorityReference();
          } else {
            car = cvc.getCertificationAuthorityReference();
          }

          List<CertificateDTO> certs = certDAO.getCertificateBySerial(parent.getId(), car.toString());

          // Unlike getIssuingCertificate, a missing issuer here throws instead of returning null,
          // so the chain is complete or nothing is returned.
          if (certs.size() > 1) {
            throw new RuntimeException("Certificate chain is not distinct for holder " + getParent());
          } else if (certs.size() == 1) {
            CertificateDTO cert = certs.get(0);
            cvc = new CardVerifiableCertificate(cert.getBytes());
          } else {
            throw new RuntimeException("Issuer certificate " + car.toString() + " not found");
          }

          chain.add(cvc);

          // Each step moves up one holder level, and the loop ends after the root holder's
          // certificate is added.
          parent = parent.getParent();
        }
      }
    } catch (CertificateException e) {
      throw new RuntimeException("Invalid certificate in database", e);
    }

    return chain;
  }

  /**
   * Compares the current certificate's subject public key identifier with the stored key id and
   * writes the certificate's value only when they differ.
   */
  public void checkAndFixKeyIdentifier() {
    CardVerifiableCertificate cvc = getCurrentCertificate();
    byte[] spki = cvc.getSubjectPublicKeyIdentifier();

    if (Arrays.equals(spki, currentCertificateDTO.getKeyId())) {
      return;
    }
    
    logger.info("Repairing key identifier for certificate " + currentCertificateDTO.getId());
    
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      certDAO.updateKeyId(spki, getId());
    }
  }
}
