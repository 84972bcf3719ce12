/* Stand-in for the EJBCA web service client port EjbcaWS (EJBCA server cannot be had here): the calls made on the CA. */
package org.ejbca.core.protocol.ws.client.gen;

import java.util.List;

public interface EjbcaWS {
	int CERT_REQ_TYPE_PKCS10 = 0;
	String RESPONSETYPE_CERTIFICATE = "CERTIFICATE";

	/** @return the end entity profiles of the instance */
	List<NameAndId> getAuthorizedEndEntityProfiles() throws AuthorizationDeniedException_Exception, EjbcaException_Exception;

	/** @return the CAs available in the end entity profile */
	List<NameAndId> getAvailableCAsInProfile(int entityProfileId)
			throws AuthorizationDeniedException_Exception, EjbcaException_Exception;

	/** @return the certificate profiles available in the end entity profile */
	List<NameAndId> getAvailableCertificateProfiles(int entityProfileId)
			throws AuthorizationDeniedException_Exception, EjbcaException_Exception;

	/** @return the chain of the named CA: its own certificate first, the self-signed root last */
	List<Certificate> getLastCAChain(String caName)
			throws AuthorizationDeniedException_Exception, CADoesntExistsException_Exception, EjbcaException_Exception;

	/**
	 * @return for profileType "cp" the XMLEncoder encoding of a LinkedHashMap with "availablekeyalgorithms",
	 *         "availableeccurves" and "availablebitlengths"
	 */
	byte[] getProfile(int profileId, String profileType)
			throws AuthorizationDeniedException_Exception, EjbcaException_Exception, UnknownProfileTypeException_Exception;

	/**
	 * Issue a certificate for the end entity from a Base64 (or PEM) encoded PKCS#10 request.
	 */
	CertificateResponse certificateRequest(UserDataVOWS userData, String requestData, int requestType,
			String hardTokenSN, String responseType)
			throws AuthorizationDeniedException_Exception, CADoesntExistsException_Exception, EjbcaException_Exception;
}
