/* Stand-in for a key domain of the SmartCard-HSM (a hardware token that cannot be had here). */
package de.cardcontact.opencard.service.smartcardhsm;

/**
 * A key domain of a SmartCard-HSM: a group of devices sharing the same key domain UID.
 */
public class KeyDomain {
	private final byte[] uid;
	private final String label;

	/**
	 * A created key domain.
	 */
	public KeyDomain(byte[] uid, String label) {
		this.uid = uid.clone();
		this.label = label;
	}

	public boolean isCreated() {
		return true;
	}

	public byte[] getKeyDomainUID() {
		return uid.clone();
	}

	public String getLabel() {
		return label;
	}
}
