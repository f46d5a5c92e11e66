package JaldaTix;

class SequenceCodec extends StructuredElement {

  FirstPartElement firstPart;
  SecondPartElement secondPart;

  public SequenceCodec()
  {
    firstPart = new FirstPartElement();
    secondPart = new SecondPartElement();
    tag = 0x0030;
  }


  @Override
  public void encode(EncodingBuffer dest)
    throws TransportException {
    // Both parts go into a scratch buffer first, so wrapping with the tag covers them together.
    EncodingBuffer b = new EncodingBuffer();

    firstPart.encode(b);
    secondPart.encode(b);

    b.wrap(tag);
    dest.append(b.toByteArray());
  }


  @Override
  protected int decodeContent(byte[] data, int offset) {
    // Stops at the offset reached when a part is incomplete; the second part and the remainder are
    // read only after the first completes.
    offset = firstPart.decode(data, offset);
    if (!firstPart.complete) {
      return offset;
    }

    offset = secondPart.decode(data, offset);
    if (!secondPart.complete) {
      return offset;
    }

    offset = decodeRemainder(data, offset);
    return offset;
  }
}
