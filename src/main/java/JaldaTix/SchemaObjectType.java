/*
 * Lists the kinds of schema object; a table is the only kind here.
 */
package JaldaTix;

/**
 * The kinds of schema objects a DbConnection lists.
 */
public enum SchemaObjectType {
	ST_TABLE
}
