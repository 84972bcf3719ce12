package org.obleria.pkidm.signer;

/**
 * Content of a signer, stored as JSON.
 */
public interface SignerContent {

}
