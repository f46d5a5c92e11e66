/*
 * Adapts OutputStream to a StreamEncoder that feeds an OutputSink. Every write funnels into
 * write(byte[], int, int), which emits the header once through the writeHeader hook and then hands
 * the bytes to the encoder. close runs a fixed ending: header if still needed, encoder.finish,
 * writeTrailer, sink flush, sink close. A repeated close does nothing. Subclasses add framing by
 * overriding writeHeader and writeTrailer, which do nothing here.
 */
package JaldaTix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that encodes the written bytes into an output sink.
 *
 */
class EncodingOutputStream extends OutputStream {
    protected StreamEncoder encoder = null;
    protected OutputSink outputSink = null;
    protected boolean headerWritten = false;
    /**
     * Starts true, but both constructors set it to false; once close sets it again, write and
     * flush throw IOException.
     */
    boolean closed = true;

    /**
     * Leaves encoder and sink null, so both must be assigned before any write, flush or close.
     */
    public EncodingOutputStream() {
        this.outputSink = null;
        this.encoder = null;
        this.closed = false;
    }

    public EncodingOutputStream(OutputStream os) {
        // The sink wraps the caller's stream, and the encoder writes its output into that sink.
        this.outputSink = new StreamOutputSink(os, null);
        this.encoder = new StreamEncoder(this.outputSink);
        this.headerWritten = false;
        this.closed = false;
    }

    void setFlushOnWrite(boolean value) {
        if (this.outputSink != null) {
            this.outputSink.setFlushOnWrite(value);
        }
    }

    void writeEncodedByte(int by) {
        this.encoder.writeByte(by);
    }

    protected void writeHeader() throws IOException {
        //do nothing
    }

    protected void writeTrailer() throws IOException {
        //do nothing
    }

    //overrides of OutputStream methods
    @Override
    public void write(int by) throws IOException {
        byte[] b = new byte[1];
        b[0] = (byte)by;
        this.write(b, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
        if (this.closed) {
            throw new IOException("Output stream was already closed.");
        }
	    
        // Rejects ranges that run past the array; for example offset 2 with len 5 on a 6-byte
        // array fails because 7 > 6.
        if (offset < 0 || (offset+len) > b.length) {
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        }

        // Write header.
        if (!this.headerWritten) {
            this.writeHeader();
            this.headerWritten = true;
        }

        // Encode bytes.
        this.encoder.write(b, offset, len);
    }

    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }

        // Write header if not yet written.
        if(!this.headerWritten) {
            this.writeHeader();
        }

        // Finalize the encoder.
        this.encoder.finish();

        //write the trailer
        this.writeTrailer();
        
        // Flush the output stream.
        this.outputSink.flush();

        // Close the sink.
        this.outputSink.close();

        this.closed = true;
    }

    @Override
    public void flush() throws IOException {
        if (this.closed) {
            throw new IOException("Output stream was already closed.");
        }

        this.encoder.flush();
        this.outputSink.flush();
    }
}
