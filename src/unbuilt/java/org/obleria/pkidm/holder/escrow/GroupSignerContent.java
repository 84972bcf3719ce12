/*
 * JSON content of a group signer holder; unknown properties are ignored when reading, and null
 * fields are left out when writing.
 */
package org.obleria.pkidm.holder.escrow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import org.obleria.pkidm.holder.HolderContent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupSignerContent implements HolderContent {
  public String label;
  /**
   * When set, getBackend returns this value without a token lookup.
   */
  public String backend;
  public Map<String, String> keyDomainAssociation;
}
