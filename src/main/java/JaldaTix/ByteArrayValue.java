/*
 * Wraps a byte array as a type-4 data value that a ValueStream can write out and read back.
 */
package JaldaTix;

/**
 * A byte array value.
 *
 */
class ByteArrayValue extends DataValue {
    byte[] value = new byte[0];

    public ByteArrayValue() {
        type = 4;
    }

    public ByteArrayValue(byte[] value) {
        type = 4;
        this.value = value;
    }

    @Override
    public void writeValue(ValueStream writer) throws MailException {
        writer.writeBytes(value);
        // Written after the bytes on every write; readValue calls readTrailer once it has read
        // them.
        writer.writeBoolean(false);
    }

    @Override
    public void readValue(ValueStream reader) throws MailException {
        // Value is already in byte array format ...
        value = reader.readBytes();
        readTrailer(reader);
    }
}
