package org.obleria.pkidm.signer;

/**
 * A signer: a named key of a holder, found by key id in its key domain.
 */
public interface Signer {

	String getName();

	byte[] getKeyDomain();

	byte[] getKeyId();
}
