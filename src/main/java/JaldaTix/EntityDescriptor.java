package JaldaTix;

/**
 * This represents a Descriptor of any object that has the ability to be used
 * in an interface
 * 
 *
 */
class EntityDescriptor {
	public static final int KIND_OPERATION = 1;
	public static final int KIND_ATTRIBUTE = 2;
	public static final int KIND_ITEM = 3;
	public static final int KIND_FEED = 4;

	private String className;
	private String key;
	private String simpleName;
	private String name;
	private int type;

	/**
	 * Constructor for the class
	 * 
	 * @param clazz
	 *             The class that represents the object this descriptor will
	 *             describe
	 * @param name
	 *             This is the name of the object this descriptor will
	 *             describe
	 * @param type
	 *             This is what type of object this will describe (see constants)
	 */
	public EntityDescriptor(Class clazz, String name, int type) {
		// clazz must not be null, since getName() is called on it before any field is stored.
		className = clazz.getName();
		simpleName = ClassNameUtils.getSimpleName(className);
		// The key is built from the class name and type only, so name plays no part in it or in
		// toString().
		key = DescriptorKeys.createKey(className, type);
		this.type = type;
		this.name = name;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return Text identifying the type
	 */
	public String getTypeName() {
		switch (type) {
		case KIND_ATTRIBUTE:
			return "Attribute";
		case KIND_ITEM:
			return "Item";
		case KIND_FEED:
			return "Feed";
		// Any type other than the three listed, including KIND_OPERATION and unknown values, reads
		// as "Operation".
		default:
			return "Operation";
		}
	}

	/**
	 * @return The name of the class just itself
	 */
	public String getSimpleName() {
		return simpleName;
	}

	/**
	 * Returns the key representing this object
	 */
	@Override
	public String toString() {
		return getKey();
	}
}
