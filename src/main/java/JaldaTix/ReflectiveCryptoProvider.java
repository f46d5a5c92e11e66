package JaldaTix;

/**
 * Forwards each create call to a method on an instance of a class named at runtime.
 */
class ReflectiveCryptoProvider
	extends CryptoProvider
{
	private String name = "";

	private Object instance = null;

	private static Object invokeMethod(Object paramObject, String paramString, Object[] paramArrayOfObject)
		throws MailException
	{
		try
		{
			Class[] arrayOfClass = new Class[0];
			if (paramArrayOfObject != null)
			{
				arrayOfClass = new Class[paramArrayOfObject.length];
				for (int i = 0; i < paramArrayOfObject.length; i++) {
					// Parameter types come from the runtime classes of the arguments, so the
					// target method must be public and declared with exactly those types. A null
					// argument throws here.
					arrayOfClass[i] = paramArrayOfObject[i].getClass();
				}
			}
			return paramObject.getClass().getMethod(paramString, arrayOfClass).invoke(paramObject, paramArrayOfObject);
		}
		catch (java.lang.reflect.InvocationTargetException localInvocationTargetException)
		{
			// A failure of the invoked method itself is reported with its own message.
			throw new MailException(localInvocationTargetException.getCause());
		}
		catch (Exception localException)
		{
			throw new MailException("Could not call method \"" + paramString + "\": method does not exist.");
		}
	}

	private static Object createInstance(Object factoryInstance, String methodName, String itemName, String itemType)
		throws MailException
	{
		try
		{
			// The algorithm name is passed as the only argument.
			return invokeMethod(factoryInstance, methodName, new Object[] { itemName });
		}
		catch (Exception localException)
		{
			throw new MailException("Could not create instance of " + itemType + " \"" + itemName + "\": " + ValueUtils.errorMessage(localException));
		}
	}

	public ReflectiveCryptoProvider(String className)
		throws Exception
	{
		// The name is recorded only after the class has loaded and instantiated.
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
		// The result is cast, so a method that returns another type throws here.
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
