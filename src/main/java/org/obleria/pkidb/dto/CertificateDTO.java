/*
 * Bean for one certificate of a holder: its encoded bytes, hexadecimal serial, key id, expiry and
 * link direction. X509CertificateStore.toCertificateDTO builds it from a parsed certificate, and
 * the store looks rows up by serial within a holder or by key id.
 */
package org.obleria.pkidb.dto;

/**
 * A certificate row of a holder.
 */
public class CertificateDTO {

	private Long id;
	private Long holderId;
	private String serial;
	private byte[] keyId;
	/**
	 * As a primitive int, an unset value reads as 0, the same value used for a certificate that is
	 * not self-signed.
	 */
	private int linkDir;
	private byte[] bytes;
	/**
	 * Milliseconds since the epoch, taken from the certificate's notAfter date.
	 */
	private Long expiry;
	private Long serviceRequestId;

	public CertificateDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getHolderId() {
		return holderId;
	}

	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public int getLinkDir() {
		return linkDir;
	}

	public void setLinkDir(int linkDir) {
		this.linkDir = linkDir;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public Long getExpiry() {
		return expiry;
	}

	public void setExpiry(Long expiry) {
		this.expiry = expiry;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}
}
