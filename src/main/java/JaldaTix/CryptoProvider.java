/*
 * Abstract factory that hands out hash, keyed-hash, random-number and symmetric algorithms by
 * name, with a helper that builds an implementation by reflection.
 */
package JaldaTix;

/**
 * Source of the crypto algorithms, each asked for by name.
 */
abstract class CryptoProvider
{
	public abstract String getName();

	public abstract HashAlgorithm createHashAlgorithm(String algorithmName) throws MailException;

	public abstract KeyedHashAlgorithm createKeyedHashAlgorithm(String algorithmName) throws MailException;

	public abstract RandomNumberGenerator createRandomNumberGenerator(String algorithmName) throws MailException;

	public abstract SymmetricAlgorithm createSymmetricAlgorithm(String algorithmName) throws MailException;

	protected static Object instantiate(Class<?> type) throws Exception
	{
		// The type needs a no-argument constructor. If that constructor is missing, is not
		// accessible or throws, the reflection exception is thrown to the caller.
		return type.getDeclaredConstructor().newInstance();
	}
}
