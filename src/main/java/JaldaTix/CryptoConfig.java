package JaldaTix;

/**
 * Crypto settings of the process.
 */
class CryptoConfig
{
	/** When set, MD5 gives no digest. */
	static boolean md5Disabled = false;
}
