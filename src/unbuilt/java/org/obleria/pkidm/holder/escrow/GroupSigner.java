/*
 * A card-verifiable certificate holder linked to a trust center through the holder's subject id.
 * It caches the trust center, the signer and the parsed content on first use. getSigner finds the
 * signer record that matches this holder and the key id of its current certificate.
 * getKeyDomainUID takes the first half of the current certificate's encoded public key after its
 * leading byte. getBackend uses the backend from the content, or else the last-seen value of the
 * token found at the parent holder's path, and only if that token is online.
 */
package org.obleria.pkidm.holder.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.cert.CertificateException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.subject.TrustCenter;

public class GroupSigner extends CVCertificateHolder {
  public final static String TYPE = "GroupSigner";

  private TrustCenter trustCenter;
  private CVCSigner signer;

  private GroupSignerContent content;

  public GroupSigner(HolderDTO dto) {
    super(dto);
  }

  public Long getTrustCenterId() {
    return dto.getSubjectId();
  }

  public TrustCenter getTrustCenter() {
    // The trust center is looked up by subject id on first call and reused afterwards.
    if (trustCenter == null) {
      Long tId = dto.getSubjectId();
      trustCenter =
          PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
    }
    return trustCenter;
  }

  /**
   * Once built, the signer is cached, so a later change of current certificate is not reflected by
   * this object.
   */
  @Override
  public CVCSigner getSigner() {
    if (signer == null) {
      try (Handle handle = PKIDMContext.getJDBI().open()) {
        CertificateDTO signerCert = getCurrentCertificateDTO();

        SignerDAO signerDAO = handle.attach(SignerDAO.class);
        SignerDTO signerDTO = signerDAO.getSignerByHolderAndKeyId(getId(), signerCert.getKeyId());

        signer = new CVCSigner(signerDTO);
      }
    }
    return signer;
  }
  
  public byte[] getKeyDomainUID() {
    CertificateDTO signerCert = getCurrentCertificateDTO();

    try {
      CardVerifiableCertificate cvc;
      cvc = new CardVerifiableCertificate(signerCert.getBytes());
      byte[] pk = cvc.getEncodedPublicKey();
      // The leading byte is skipped and half of the remaining bytes are copied. A 65-byte key
      // gives len 32, so bytes 1 to 32 are copied. In the uncompressed point layout (0x04, X, Y)
      // those bytes are X.
      int len = (pk.length - 1) >> 1;
      byte[] xbin = new byte[len];
      System.arraycopy(pk, 1, xbin, 0, len);
      return xbin;
    } catch (CertificateException e) {
      throw new RuntimeException("Invalid certificate in database", e);
    }
  }

  public GroupSignerContent getContent() {
    // Content is parsed once, and a holder record without content gets an empty default object.
    if (content == null) {
      if (dto.getContent() == null) {
        content = new GroupSignerContent();
      } else {
        content = parseContent(GroupSignerContent.class);
      }
    }
    return content;
  }

  public String getBackend() {
    // A backend set in the content wins and skips the database lookup.
    if (getContent().backend != null) {
      return content.backend;
    }
    
    try {
      try (Handle handle = PKIDMContext.getJDBI().open()) {
        HolderDAO holderDAO = handle.attach(HolderDAO.class);
        // The token is keyed by the path of the parent holder, not of this one.
        String path = holderDAO.determinePath(this.dto.getParentId());
        
        TokenDAO dao = handle.attach(TokenDAO.class);
        TokenDTO token = dao.getToken(path);
        
        if (token == null) {
          return null;
        }

        // An offline token yields null, and an online one yields its last-seen value as the
        // backend.
        if (token.getOnline() == 0) {
          return null;
        }

        return token.getLastSeenAt();
      }
    } catch (Exception e) {
      throw new RuntimeException("Invalid holder in database", e);
    }
  }
}
