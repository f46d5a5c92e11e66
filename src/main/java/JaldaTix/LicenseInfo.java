// Stands in for the vendor's licence service: no key is accepted, so no key has a licence type.
package JaldaTix;

public class LicenseInfo {
	/**
	 * The type of licence a key grants: "" for every key, as none is accepted.
	 */
	public static String LIC_TYPE_OF_LICENSE(String key) {
		// The key is never read, so a null key gives this same result without throwing.
		return "";
	}
}
