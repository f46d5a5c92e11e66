/*
 * Crypto provider that delegates to an object of a class named at construction: each create method
 * calls the matching get method on that object by reflection, passes the algorithm name and casts
 * the result to the expected type.
 */
package JaldaTix;

class ReflectiveCryptoProvider
	extends CryptoProvider
{
	private String name = "";

	private Object instance = null;

	private static Object invokeMethod(Object target, String methodName, Object[] args)
		throws MailException
	{
		try
		{
			Class[] parameterTypes = new Class[0];
			if (args != null)
			{
				parameterTypes = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					// Parameter types come from the arguments' runtime classes, so arguments must
					// be non-null, and a String argument matches only a public method declared
					// with exactly a String parameter.
					parameterTypes[i] = args[i].getClass();
				}
			}
			return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// A failure of the invoked method itself is reported with its own message.
			throw new MailException(e.getCause());
		}
		catch (Exception e)
		{
			// Any other failure, such as no public method with those exact parameter types, gets
			// this message.
			throw new MailException("Could not call method \"" + methodName + "\": method does not exist.");
		}
	}

	private static Object createInstance(Object factoryInstance, String methodName, String itemName, String itemType)
		throws MailException
	{
		try
		{
			// Every failure is wrapped again, so the final message names the item kind and the
			// algorithm, for example Could not create instance of hash algorithm "X": followed by
			// the inner message.
			return invokeMethod(factoryInstance, methodName, new Object[] { itemName });
		}
		catch (Exception e)
		{
			throw new MailException("Could not create instance of " + itemType + " \"" + itemName + "\": " + ValueUtils.errorMessage(e));
		}
	}

	public ReflectiveCryptoProvider(String className)
		throws Exception
	{
		// Class.forName throws when the class cannot be found, so an unknown name fails
		// construction.
		this.instance = instantiate(Class.forName(className));
		this.name = className;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public HashAlgorithm createHashAlgorithm(String algorithmName)
		throws MailException
	{
		return (HashAlgorithm)createInstance(this.instance, "getHashAlgorithm", algorithmName, "hash algorithm");
	}

	@Override
	public KeyedHashAlgorithm createKeyedHashAlgorithm(String algorithmName)
		throws MailException
	{
		return (KeyedHashAlgorithm)createInstance(this.instance, "getKeyedHashAlgorithm", algorithmName, "keyed hash algorithm");
	}

	@Override
	public RandomNumberGenerator createRandomNumberGenerator(String algorithmName)
		throws MailException
	{
		return (RandomNumberGenerator)createInstance(this.instance, "getRandomNumberGenerator", algorithmName, "random number generator");
	}

	@Override
	public SymmetricAlgorithm createSymmetricAlgorithm(String algorithmName)
		throws MailException
	{
		return (SymmetricAlgorithm)createInstance(this.instance, "getSymmetricAlgorithm", algorithmName, "symmetric algorithm");
	}
}
