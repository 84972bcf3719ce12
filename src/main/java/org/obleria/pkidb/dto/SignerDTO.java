/*
 * Bean for a signer row, with a full constructor for building a signer in code and a no-argument
 * constructor for row mapping. SignerDAO binds its properties by name, so renaming a getter breaks
 * the :keyId, :keyDomain and :keyBlob parameters. CertificateHolder finds a signer by holder and
 * key id and builds a Signer subclass from this DTO.
 */
package org.obleria.pkidb.dto;

/**
 * A signer row: a key of a holder, found by key id in its key domain.
 */
public class SignerDTO {

	private Long id;
	private Long holderId;
	private String name;
	private byte[] keyId;
	private byte[] keyDomain;
	private byte[] keyBlob;
	private String content;

	public SignerDTO() {
	}

	/**
	 * The arrays are stored by reference, so later changes the caller makes to them show in this
	 * object.
	 */
	public SignerDTO(Long id, Long holderId, String name, byte[] keyId, byte[] keyDomain, byte[] keyBlob, String content) {
		this.id = id;
		this.holderId = holderId;
		this.name = name;
		this.keyId = keyId;
		this.keyDomain = keyDomain;
		this.keyBlob = keyBlob;
		this.content = content;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(byte[] keyDomain) {
		this.keyDomain = keyDomain;
	}

	public byte[] getKeyBlob() {
		return keyBlob;
	}

	public void setKeyBlob(byte[] keyBlob) {
		this.keyBlob = keyBlob;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
