/*
 * Bean holding a stored request's id and its encoded bytes; the getter and setter pass the array
 * by reference without copying.
 */
package org.obleria.pkidb.dto;

/**
 * A stored certificate request (PKCS#10).
 */
public class RequestDTO {

	private Long id;
	private byte[] bytes;

	public RequestDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
