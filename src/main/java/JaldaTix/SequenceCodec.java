/*
 * Encodes and decodes a DER SEQUENCE, tag 0x30, made of two fields that are always written and
 * read in the same order.
 */
package JaldaTix;

class SequenceCodec extends Asn1Element {

  Asn1Field firstPart;
  Asn1Field secondPart;

  public SequenceCodec()
  {
    firstPart = new Asn1Field();
    secondPart = new Asn1Field();
    tag = 0x0030;
  }


  @Override
  public void encode(DerBuffer dest)
    throws MailException {
    DerBuffer b = new DerBuffer();

    firstPart.encode(b);
    secondPart.encode(b);

    b.wrap(tag);
    dest.append(b.toByteArray());
  }


  @Override
  protected int decode(byte[] data, int offset) {
    // Decoding stops at the first field that fails to decode and returns the offset reached;
    // finishDecode runs only when both fields decoded.
    offset = firstPart.read(data, offset);
    if (!firstPart.decoded) {
      return offset;
    }

    offset = secondPart.read(data, offset);
    if (!secondPart.decoded) {
      return offset;
    }

    return finishDecode(data, offset);
  }
}
