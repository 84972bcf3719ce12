package org.obleria.pkidm.form;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.Arrays;
import java.util.List;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input field for selecting an existing key domain of a SmartCardHSM. The field
 * displays the list of tokens, each grouping its key domains. Each
 * selectable element shows a key domain of the given token. The element
 * selected contains the KDUID in hexadecimal form.
 *
 * The value of the SelectField is an integer identifying the token and key
 * domain but is not interpreted.
 *
 */

public class KeyDomainSelectField extends SelectField {

	final private Logger logger = LoggerFactory.getLogger(KeyDomainSelectField.class);

	/**
	 * Builds an empty field without querying any token. Callers fill the options themselves.
	 */
	protected KeyDomainSelectField(String id, String label, boolean editable) {
		super(id, label, editable, true);
	}

	/**
	 * Construct a field. All connected tokens belonging to the given subject
	 * are included.
	 *
	 * @param id        field id
	 * @param label     field label text
	 * @param editable  true if the field is changeable
	 * @param subjectId identifier of the subject owning the tokens
	 */
	public KeyDomainSelectField(String id, String label, boolean editable, Long subjectId) {
		super(id, label, editable, true);

		Jdbi jdbi = PKIDMContext.getJDBI();

		// The database handle is closed when the token list has been processed.
		try (Handle handle = jdbi.open()) {

			TokenDAO dao = handle.attach(TokenDAO.class);
			List<TokenDTO> list = dao.getTokenList(subjectId);
			for (TokenDTO token : list) {

				// Check, if the token is online
				HSMService hsmService = PKIDMContext.getHSMService();
				// A null provider means the token is not connected. Such tokens are left out, so
				// only online tokens appear.
				SmartCardHSMProvider provider = hsmService.getProvider(token.getPath());

				if (provider == null) {
					logger.debug("Token " + token.getPath() + " is not connected");
					continue;
				}

				OptionGroupValue opt = new OptionGroupValue(); 
				opt.label = token.getPath();
				
				SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
				// A token whose key domains cannot be enumerated is skipped entirely. Its group is
				// added only after enumeration succeeds, so no partial group is shown.
				try {
					addKeyDomains(service, opt);
				} catch (OpenCardException e) {
					logger.warn("Enumeration of key domains failed for token " + token.getPath(), e);
					continue;
				}
				add(opt);
				
			}
		}

	}

	protected void addKeyDomains(SmartCardHSMCardService service, OptionGroupValue opt) throws OpenCardException {

		List<KeyDomain> keyDomains = service.getKeyDomains();
		byte[] defaultKDUID = service.getDefaultKeyDomainUID();

		// Add default key domain
		SelectValue defaultKeyDomainSelectValue = createDefaultKeyDomainSelectValue(defaultKDUID);
		// The default key domain's id is the hash of its KDUID. Every other key domain on the
		// token adds its own UID hash to it, using int arithmetic that wraps on overflow. Example:
		// Arrays.hashCode of {1, 2} is 31 * (31 + 1) + 2 = 994.
		int tokenHashCode = (int)defaultKeyDomainSelectValue.id;
		opt.value.add(defaultKeyDomainSelectValue);

		// Add key domains
		for (KeyDomain kd : keyDomains) {
			// Key domains that are not created are not offered.
			if (kd.isCreated()) {
				opt.value.add(createKeyDomainSelectValue(tokenHashCode, kd.getKeyDomainUID(), kd.getLabel()));
			}
		}
	}

	protected SelectValue createDefaultKeyDomainSelectValue(byte[] defaultKDUID) {
		int tokenHashCode = Arrays.hashCode(defaultKDUID);
		return new KeyDomainSelectValue(tokenHashCode, "Default (" + HexString.hexifyByteArray(defaultKDUID, (char) 0, 7) + "...)",
				defaultKDUID);
	}

	protected SelectValue createKeyDomainSelectValue(int tokenHashCode, byte[] kcvOrUID, String label) {
		int kdHashCode = Arrays.hashCode(kcvOrUID);
		String text = HexString.hexifyByteArray(kcvOrUID, (char) 0, 7);
		if (kcvOrUID.length > 7) {
			text += "...";
		}
		if (label != null) {
			// With a label, the text reads label (hex).
			text = label + " (" + text + ")";
		}
		return new KeyDomainSelectValue(tokenHashCode + kdHashCode, text, kcvOrUID);
	}

	/**
	 * Returns the path of the first token group that holds a selected key domain, or null. Every
	 * option must be an OptionGroupValue.
	 */
	public String getSelectedToken() {

		for (SelectFieldValue sfv : options) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			SelectValue selectedKeyDomain = null;
			for (SelectValue val : opt.value) { 
				if (val.selected) {
					selectedKeyDomain = val;
					break;
				}
			}
			if (selectedKeyDomain != null) {
				return opt.label;
			}		}

		return null;
	}

	/**
	 * Return the currently selected key domain as KCV or KDUID.
	 *
	 * @return the currently selected key domain UID or null if none selected
	 */
	public byte[] getSelectedKeyDomain() {

		// Returns the UID of the first selected key domain in option order.
		for (SelectFieldValue sfv : options) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			for (SelectValue val : opt.value) { 
				if (val.selected) {
					return ((KeyDomainSelectValue) val).uid;
				}
			}
		}

		return null;
	}

	class KeyDomainSelectValue extends SelectValue {

		private byte[] uid;

		KeyDomainSelectValue(long id, String value, byte[] uid) {
			super(id, value);
			this.uid = uid;
		}
	}
}
