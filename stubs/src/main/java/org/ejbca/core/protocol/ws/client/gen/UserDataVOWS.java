/* Stand-in for the EJBCA web service client type UserDataVOWS (EJBCA server cannot be had here): the end entity a certificate is requested for. */
package org.ejbca.core.protocol.ws.client.gen;

/**
 * Plain holder of seven unchecked string fields; EJBCA's own UserDataVOWS also carries fields such
 * as password, status and token type.
 */
public class UserDataVOWS {
	private String username;
	private String subjectDN;
	private String caName;
	private String email;
	private String subjectAltName;
	private String endEntityProfileName;
	private String certificateProfileName;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSubjectAltName() {
		return subjectAltName;
	}

	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
	}

	public String getEndEntityProfileName() {
		return endEntityProfileName;
	}

	public void setEndEntityProfileName(String endEntityProfileName) {
		this.endEntityProfileName = endEntityProfileName;
	}

	public String getCertificateProfileName() {
		return certificateProfileName;
	}

	public void setCertificateProfileName(String certificateProfileName) {
		this.certificateProfileName = certificateProfileName;
	}
}
