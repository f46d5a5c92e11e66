package JaldaTix;

class RdnSequenceCodec extends SetOfElement
{

  public RdnSequenceCodec()
  {
    typeTag = 0x0031;
  }

  @Override
  protected Asn1Element createItem()
  {
    return new RdnEntry();
  }

  @Override
  public void encode(DerBuffer dest)
    throws MailException
  {
    // Put the entries in the output
    DerBuffer b = new DerBuffer();
    // Every item must be an RdnEntry; a mismatch throws before anything is appended to dest.
    for (int i = 0; i < items.size(); i++)
    {
      // Sanity check
      if (!(items.get(i) instanceof RdnEntry))
      {
        throw new MailException(222, "Type validation error in RDNSequence.");
      }

      // Put the item
      ((RdnEntry) items.get(i)).encode(b);
    }

    // Write the set
    b.wrap(typeTag);
    dest.append(b.toByteArray());
  }
}
