/*
 * An element node for a property declaration. On construction from XML attributes it keeps them as
 * a key="value" string and picks out the Type and Nullable attributes.
 */
package JaldaTix;

public class EdmProperty extends XmlElementNode
{
  private String attributes = "";
  private boolean nullable = true;
  private String edmType = "";

  public EdmProperty()
  {
  }

  public String getAttributes()
  {
    return this.attributes;
  }

  public boolean isNullable()
  {
    return this.nullable;
  }

  public String getEdmType()
  {
    return this.edmType;
  }

  public boolean isCustomType()
  {
    // Any type without the Edm. prefix counts as custom, and that includes the empty default.
    return !this.edmType.startsWith("Edm.");
  }

  public EdmProperty(String xmlTag, XmlAttributeList attrs)
  {
    super(xmlTag, attrs);
    int ne = attrs.size();
    for (int i = 0; i < ne; i++) {
      String key = attrs.getName(i);
      String value = attrs.getValue(i);

      // Example: Name=Id and Type=Edm.Int32 give Name="Id" Type="Edm.Int32", separated by single
      // spaces with no trailing space.
      this.attributes = (this.attributes + key + "=" + "\"" + value + "\"");
      if (i < ne - 1) {
        this.attributes += " ";
      }
      if (TextCompare.matches(key, "Type")) {
        this.edmType = value;
      } else if (TextCompare.matches(key, "Nullable")) {
        // Only a value that matches true keeps the property nullable; any other Nullable value
        // makes it non-nullable.
        this.nullable = TextCompare.matches(value, "true");
      }
    }
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
