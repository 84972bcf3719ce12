/*
 * Builds the JSON reply for one token. The constructor copies the stored record's fields, and
 * updateTokenStatus then queries a live card service to add the PIN state, the authenticated flag,
 * key domains and PKA status. Null fields are left out of the JSON, so pinStatus, pkaStatus and
 * keyDomains are omitted until an update succeeds; authenticated is a primitive and still appears
 * as false.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.util.LinkedList;
import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.json.JSONKeyDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetTokenResponse {
	private final Logger logger = LoggerFactory.getLogger(GetTokenResponse.class);
	
	public Long id;
	
	public String path;
	
	public String lastSeen;
	
	public Long serviceRequestId;
	
	public boolean authenticated;
	
	public CHVCardServiceWithControl.PasswordStatus pinStatus;
	
	public PKAStatus pkaStatus;
	
	public List<JSONKeyDomain> keyDomains;
	
	public GetTokenResponse(TokenDTO token) {
		this.id = token.getId();
		this.path = token.getPath();
		// getLastSeen() must not be null here, or construction fails with a NullPointerException.
		this.lastSeen = token.getLastSeen().toString();
		this.serviceRequestId = token.getServiceRequestId();
	}
	
	public void updateTokenStatus(SmartCardHSMCardService cs) {
		try {
			pinStatus = cs.getPasswordStatus(null, 1);
			authenticated = (pinStatus == CHVCardServiceWithControl.PasswordStatus.VERIFIED);
			setKeyDomains(cs);
			pkaStatus = PKAStatus.getStatusFromService(cs);
		} catch (OpenCardException e) {
			e.printStackTrace();
			throw new ServerErrorException(Response.serverError().build(), e);
		}
	}
	
	private void setKeyDomains(SmartCardHSMCardService cs) throws OpenCardException {
		// A new list on each call keeps repeated updates from piling up duplicates.
		this.keyDomains = new LinkedList<JSONKeyDomain>();
		this.keyDomains.add(new JSONKeyDomain(cs.getDefaultKeyDomainUID(), "Default"));

		List<KeyDomain> kds = cs.getKeyDomains();
		for (KeyDomain kd: kds) {
			// Domains not yet created are skipped, so the list holds the default entry first and
			// then only created domains.
			if (kd.isCreated()) {
				this.keyDomains.add(new JSONKeyDomain(kd));
			}
		}
	}
}
