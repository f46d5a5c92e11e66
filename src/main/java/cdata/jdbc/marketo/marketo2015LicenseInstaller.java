// Stands in for the vendor's licence service: it asks for the licence details and refuses them, as no key is accepted.
package cdata.jdbc.marketo;

import JaldaTix.LicenseManager;

import java.io.BufferedReader;
import java.io.Reader;

public class marketo2015LicenseInstaller {
	/**
	 * Has to be set with setResponseReader before install runs.
	 */
	private BufferedReader responses;

	public void setResponseReader(Reader reader) {
		responses = new BufferedReader(reader);
	}

	/**
	 * Prints the node id, asks for name, email and key, reading one line for each, stops asking
	 * early at end of input, and always ends by throwing, so nothing is ever installed.
	 */
	public void install() throws Exception {
		System.out.println("Node id of this machine: " + LicenseManager.LIC_GETNODEID());
		String[] prompts = { "Name: ", "Email: ", "Product key: " };
		for (String prompt : prompts) {
			System.out.print(prompt);
			System.out.flush();
			if (responses.readLine() == null) break;
		}
		System.out.println();
		throw new Exception("The license could not be installed: this build accepts no license key.");
	}
}
