package org.obleria.pkihsmsrv;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opencard.core.OpenCardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SmartCard-HSM tokens connected to the server, by path.
 */
public class HSMService {

	private final Logger logger = LoggerFactory.getLogger(HSMService.class);

	private final Map<String, SmartCardHSMProvider> tokens = new LinkedHashMap<String, SmartCardHSMProvider>();

	/**
	 * Connects a token; a token connected again under the same path replaces the former one.
	 */
	public synchronized void connect(String path, SmartCardHSMProvider provider) {
		logger.info("Token " + path + " connected");
		tokens.put(path, provider);
	}

	public synchronized void disconnect(String path) {
		logger.info("Token " + path + " disconnected");
		tokens.remove(path);
	}

	/**
	 * The token connected under the path, or null.
	 */
	public synchronized SmartCardHSMProvider getProvider(String path) {
		return tokens.get(path);
	}

	/**
	 * The connected tokens that hold the key domain, as default or created key domain.
	 */
	public synchronized List<SmartCardHSMProvider> getProvider(byte[] keyDomain) {
		List<SmartCardHSMProvider> list = new ArrayList<SmartCardHSMProvider>();
		for (Map.Entry<String, SmartCardHSMProvider> token : tokens.entrySet()) {
			SmartCardHSMCardService service = token.getValue().getSmartCardHSMCardService();
			try {
				boolean found = Arrays.equals(keyDomain, service.getDefaultKeyDomainUID());
				for (KeyDomain kd : service.getKeyDomains()) {
					found |= kd.isCreated() && Arrays.equals(keyDomain, kd.getKeyDomainUID());
				}
				if (found) {
					list.add(token.getValue());
				}
			} catch (OpenCardException e) {
				logger.warn("Enumeration of key domains failed for token " + token.getKey(), e);
			}
		}
		return list;
	}
}
