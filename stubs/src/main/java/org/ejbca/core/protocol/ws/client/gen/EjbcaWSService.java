/*
 * Stand-in for the EJBCA web service client EjbcaWSService (EJBCA server cannot be had here): no network is contacted,
 * the URL only selects an instance configured in ejbca-stub.properties, served in-process by EjbcaWSImpl.
 */
package org.ejbca.core.protocol.ws.client.gen;

import java.net.URL;

import javax.net.ssl.SSLContext;

public class EjbcaWSService {
	private final EjbcaWSImpl port;

	/**
	 * @param wsdlLocation
	 *            base URL of the instance followed by "/ejbcaws/ejbcaws?wsdl"
	 * @param sslContext
	 *            TLS context holding the client certificate
	 */
	public EjbcaWSService(URL wsdlLocation, SSLContext sslContext) {
		String url = String.valueOf(wsdlLocation);
		String base = url.endsWith("/ejbcaws/ejbcaws?wsdl") ? url.substring(0, url.length() - 21) : url;
		port = EjbcaWSImpl.forUrl(base.replaceAll("/+$", ""));
		if (port == null) {
			throw new IllegalStateException("EJBCA web service not reachable at " + url);
		}
		if (sslContext == null) {
			throw new IllegalStateException("no TLS client context: EJBCA at " + url + " requires a TLS client certificate");
		}
	}

	public EjbcaWS getEjbcaWSPort() {
		return port;
	}
}
