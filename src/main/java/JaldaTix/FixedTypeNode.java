package JaldaTix;

class FixedTypeNode extends TypedNode
{
  public FixedTypeNode()
  {
    // The type is set after super() so it replaces anything the base constructor set.
    super();

    // Fixed type code 14
    setType(14);
  }
}
