/*
 * JSON content of a key escrow holder, naming its group signer by holder id; unknown properties
 * are ignored and nulls omitted.
 */
package org.obleria.pkidm.holder.escrow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.holder.HolderContent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeyEscrowContent implements HolderContent {
  public Long groupSignerHolderId;
}
