package org.obleria.ejbca.connector.pkidm.signer;

import java.util.ArrayList;

import org.obleria.pkidm.signer.SignerContent;

/**
 * An end entity profile / certificate profile pair of EJBCA with the key parameters the
 * certificate profile allows.
 */
public class EJBCAProfileContent implements SignerContent {

	public String eepName;
	public int eepId;
	public long eepRoleId;
	public String cpName;
	public int cpId;
	public ArrayList<String> availablekeyalgorithms;
	public ArrayList<String> availableeccurves;
	public ArrayList<Long> availablebitlengths;

}
