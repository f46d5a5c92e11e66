/*
 * Has one constant, STRING; JsonWriter.put writes every value as a JSON string.
 */
package JaldaTix;

/**
 * How JsonWriter writes a value.
 */
public enum JsonValueType
{
	STRING
}
