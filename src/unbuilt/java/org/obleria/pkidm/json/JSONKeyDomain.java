/*
 * JSON form of an HSM key domain, holding its UID as a hex string and its label; null fields are
 * left out of the output.
 */
package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.tlv.HexString;

/**
 * {@link JSONKeyDomain} is used to encode the key domain info as JSON
 * 
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JSONKeyDomain {
    public String uid;
    public String label;
    
    /**
     * No-argument constructor for Jackson deserialization.
     */
    public JSONKeyDomain() {
    }

    public JSONKeyDomain(byte[] uid, String label) {
        this.uid = HexString.hexifyByteArray(uid);
        this.label = label;
    }
    
    public JSONKeyDomain(KeyDomain kd) {
        this(kd.getKeyDomainUID(), kd.getLabel());
    }
    

}
