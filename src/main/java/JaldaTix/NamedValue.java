/*
 * A plain holder that pairs a DataEntity with a name.
 */
package JaldaTix;

class NamedValue
{
  public DataEntity entity;
  public String name;
}
