// Stands in for the vendor's licence service: no key is made or accepted, every check refuses.
package JaldaTix;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static methods only. The checks refuse by throwing DriverException and writing 0 into sig[0], so
 * callers must pass an array with at least one element.
 */
public class LicenseManager {
	/**
	 * Checks a runtime key, or the licence installed on this machine when the key is empty. No key
	 * is accepted and no licence can be installed, so this always throws and sig stays 0.
	 */
	public static void checkRuntimeKey(int product, Class cls, String rtk, int[] sig) throws DriverException {
		// sig is cleared before throwing, so a caller that catches the exception sees 0, not an
		// older value.
		sig[0] = 0;
		if (!ValueUtils.isEmpty(rtk)) {
			throw new DriverException("The runtime key is not valid: this build accepts no license key.");
		}
		throw new DriverException("No license was found for this machine (node id " + LIC_GETNODEID() + "): this build accepts no license key.");
	}

	/**
	 * The runtime key of the licence installed on this machine; there never is one.
	 */
	public static String checkMachineKey(int product, Class cls, int[] sig) throws DriverException {
		sig[0] = 0;
		throw new DriverException("No license is installed on this machine.");
	}

	/**
	 * The key of the licence installed on this machine: "" as none can be installed.
	 */
	public static String GetMachineKey() {
		return "";
	}

	/**
	 * Identifies this machine: a SHA-1 over its host name and the hardware addresses of its
	 * network interfaces, as four groups of four hex digits.
	 */
	public static String LIC_GETNODEID() {
		List<String> parts = new ArrayList<String>();
		// Each source is optional: a failed host lookup or interface listing just leaves its part
		// out, and the id still forms.
		try {
			parts.add(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0) parts.add(ByteUtil.toHex(mac));
			}
		} catch (Exception e) {
		}
		// Sorting makes the id independent of the order interfaces are listed. The system name and
		// architecture are added afterwards, so they are always the last part.
		Collections.sort(parts);
		parts.add(System.getProperty("os.name") + "/" + System.getProperty("os.arch"));
		try {
			// The parts are joined with "|". SHA-1 gives 20 bytes, of which only the first 8 bytes
			// (16 hex digits) appear in the id.
			byte[] d = MessageDigest.getInstance("SHA-1").digest(String.join("|", parts).getBytes("UTF-8"));
			String hex = ByteUtil.toHex(d).toUpperCase();
			return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
		} catch (Exception e) {
			// Reached only if SHA-1 or UTF-8 is unavailable, and the Java platform requires both.
			throw new IllegalStateException(e);
		}
	}
}
