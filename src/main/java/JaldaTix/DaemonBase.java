/*
 * Holds a licence flag and the parameters a daemon was started with.
 */
package JaldaTix;

/**
 * A daemon started from the command line with its parameters. It starts only once licensed;
 * checkLicense stands in for the vendor's licence service and always refuses.
 */
public class DaemonBase {
	/**
	 * False by default, so start refuses until this becomes true.
	 */
	protected boolean licensed = false;
	protected String parameters;

	public void start(String parameters) throws Exception {
		if (!licensed) {
			throw new Exception("The daemon is not licensed.");
		}
		// The parameters are kept only after the licence check passes.
		this.parameters = parameters;
	}

	/**
	 * Checks the installed licence of the given type for the product. No licence can be
	 * installed, so this always refuses.
	 */
	protected void checkLicense(String license, String product) throws Exception {
		// The node id in the message comes from LicenseManager.
		throw new Exception("No valid license for " + product + " is installed on this machine (node id " + LicenseManager.LIC_GETNODEID() + ").");
	}
}
