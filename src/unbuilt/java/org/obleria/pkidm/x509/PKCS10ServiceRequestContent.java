/*
 * Adds nothing to its parent; gives PKCS10 requests their own content type for parsing.
 */
package org.obleria.pkidm.x509;

public class PKCS10ServiceRequestContent extends X509CertificateServiceRequestContent {

}
