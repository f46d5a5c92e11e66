/*
 * Encodes and decodes an element made of two fields, always in the same order. Encoding writes
 * both fields into a scratch buffer, wraps that buffer with the element's tag, then appends the
 * bytes to the destination.
 */
package JaldaTix;

class CompositeCodec
        extends Asn1Element {
    Asn1Field first = new Asn1Field();
    Asn1Field second = new Asn1Field();

    public CompositeCodec() {
        tag = 48;
    }

    @Override
    public void encode(DerBuffer dest)
            throws MailException {
        DerBuffer b = new DerBuffer();
        this.first.encode(b);
        this.second.encode(b);
        b.wrap(tag);
        dest.append(b.toByteArray());
    }

    @Override
    protected int decode(byte[] data, int offset) {
        offset = this.first.read(data, offset);
        // Decoding stops at the first field that fails and returns its offset, so finishDecode
        // runs only after both fields have been read.
        if (!this.first.decoded) {
            return offset;
        }
        offset = this.second.read(data, offset);
        if (!this.second.decoded) {
            return offset;
        }
        return finishDecode(data, offset);
    }
}
