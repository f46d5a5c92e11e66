package JaldaTix;

/**
 * Encodes two fields in order inside one wrapper that carries tag.
 */
class CompositeCodec
        extends Asn1Element {
    Asn1Field first = new Asn1Field();
    Asn1Field second = new Asn1Field();

    public CompositeCodec() {
        tag = 48;
    }

    @Override
    public void encode(DerBuffer paramBuilder)
            throws MailException {
        // Both fields are written to a scratch builder first, so that wrap applies to them
        // together.
        DerBuffer localBuilder = new DerBuffer();
        this.first.encode(localBuilder);
        this.second.encode(localBuilder);
        localBuilder.wrap(tag);
        paramBuilder.append(localBuilder.toByteArray());
    }

    @Override
    protected int decode(byte[] paramArrayOfByte, int paramInt) {
        // Decoding stops at the first field that is not decoded and returns the offset reached;
        // finishDecode runs only after both fields are decoded.
        paramInt = this.first.read(paramArrayOfByte, paramInt);
        if (!this.first.decoded) {
            return paramInt;
        }
        paramInt = this.second.read(paramArrayOfByte, paramInt);
        if (!this.second.decoded) {
            return paramInt;
        }
        return finishDecode(paramArrayOfByte, paramInt);
    }
}
