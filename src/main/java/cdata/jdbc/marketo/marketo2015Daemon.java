/*
 * Sets licensed before starting the daemon when the runtime key check reports a positive
 * signature. Otherwise it checks the license type derived from the machine key. super.start runs
 * only if neither check throws.
 */
package cdata.jdbc.marketo;

import JaldaTix.LicenseManager;
import JaldaTix.DaemonBase;
import JaldaTix.LicenseInfo;

public class marketo2015Daemon extends DaemonBase {
	@Override
	public void start(String parameters) throws Exception {
		int[] sig = new int[1];
		LicenseManager.checkRuntimeKey(13, getClass(), (String) null, sig);

		String license = LicenseInfo.LIC_TYPE_OF_LICENSE(LicenseManager.GetMachineKey());

		// a valid runtime key skips the installed-license check
		if (sig[0] > 0) {
			licensed = true;
		} else {
			checkLicense(license, "Examplesoft JDBC Driver For Marketo 2015");
		}

		super.start(parameters);
	}
}
