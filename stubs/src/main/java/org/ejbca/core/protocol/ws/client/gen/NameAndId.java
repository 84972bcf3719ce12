/* Stand-in for the EJBCA web service client type NameAndId (EJBCA server cannot be had here): a profile or CA name with its id. */
package org.ejbca.core.protocol.ws.client.gen;

public class NameAndId {
	private final String name;
	private final int id;

	public NameAndId(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
