/*
 * A card-verifiable certificate holder that resolves its parent holder's path through the database
 * on every call. It parses its JSON content once and caches it, falling back to an empty content
 * object when the holder record has none.
 */
package org.obleria.pkidm.holder.escrow;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class KeyEscrow extends CVCertificateHolder {
  private KeyEscrowContent content;

  public KeyEscrow(HolderDTO dto) {
    super(dto);
  }

  /**
   * A new handle is opened for each call, and the path is not cached.
   */
  public String getTokenPath() throws Exception {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      HolderDAO holderDAO = handle.attach(HolderDAO.class);
      return holderDAO.determinePath(dto.getParentId());
    } 
  }
  
  public KeyEscrowContent getContent() {
    if (content == null) {
      if (dto.getContent() == null) {
        content = new KeyEscrowContent();
      } else {
        content = parseContent(KeyEscrowContent.class);
      }
    }
    return content;
  }
}
