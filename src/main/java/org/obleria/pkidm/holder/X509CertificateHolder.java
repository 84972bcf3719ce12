/*
 * Wraps a holder record with X.509 behaviour: it decodes the current certificate from its stored
 * bytes, stores new certificates, and obtains HSM signers for a key. storeCertificate derives the
 * subject key identifier and builds a certificate record tied to this holder and the given service
 * request. It inserts that record and, if asked, points the holder at it, using one database
 * handle for both steps. A stored certificate that cannot be decoded is rethrown as an unchecked
 * exception.
 */
package org.obleria.pkidm.holder;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.signer.HSMSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CertificateHolder extends CertificateHolder {
  final Logger logger = LoggerFactory.getLogger(X509CertificateHolder.class);

  public X509CertificateHolder(HolderDTO dto) {
    super(dto);
  }

  public X509CertificateHolder getParent() {
    return super.getParent(X509CertificateHolder.class);
  }

  public X509Certificate getCurrentCertificate() {
    CertificateDTO certDTO = getCurrentCertificateDTO();
    // A holder with no current certificate record yields null rather than an exception.
    if (certDTO == null) {
      return null;
    }
    try {
      return X509CertificateStore.toX509Certificate(certDTO.getBytes());
    } catch (CertificateException e) {
      throw new RuntimeException("Invalid certificate in database", e);
    }
  }

  /**
   * The returned id is read from certDTO as it stands after create, so the same object carries the
   * id into the current-certificate update.
   */
  public Long storeCertificate(X509Certificate cert, boolean makeCurrent, Long srId) throws CertificateEncodingException {
    byte[] skid = X509CertificateStore.getSubjectKeyId(cert);
    CertificateDTO certDTO = X509CertificateStore.toCertificateDTO(cert, skid, getId(), srId);

    try (Handle handle = PKIDMContext.getJDBI().open()) {
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      certDAO.create(certDTO);

      if (makeCurrent) {
        HolderDAO holderDAO = handle.attach(HolderDAO.class);
        // This runs on the same handle as the insert, so the new record's id is available for the
        // update.
        holderDAO.updateCurrentCertificate(certDTO.getId(), getId());
      }
    }

    return certDTO.getId();
  }

  public HSMSigner getSigner() {
    // Selects the signer bound to the key of the holder's current key id.
    return getSigner(getCurrentKeyId());
  }

  public HSMSigner getSigner(byte[] keyId) {
    return getSigner(keyId, HSMSigner.class);
  }
}
