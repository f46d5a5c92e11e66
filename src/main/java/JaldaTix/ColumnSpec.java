package JaldaTix;

/**
 * Plain holder for one column's type, name and label.
 */
class ColumnSpec
{
  /**
   * The data type of the column
   */
  public ColumnType dataType;

  /**
   * The name of the column
   */
  public String name;

  /**
   * The label of the column
   */
  public String label;

}
