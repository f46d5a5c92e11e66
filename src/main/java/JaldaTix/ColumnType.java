/*
 * Lists the value types a column can hold.
 */
package JaldaTix;

/**
 * The data type of a column.
 */
enum ColumnType
{
	STRING,
	INTEGER,
	DOUBLE,
	BOOLEAN,
	DATETIME
}
