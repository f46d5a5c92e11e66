/*
 * Holds a payload with flags and mode, filled from a RecordSource or copied; a copy takes the
 * payload through its own copy().
 */
package JaldaTix;

class ChannelRecord {

  public RecordPayload payload;
  public short flags;
  public short mode;

  public ChannelRecord() {
  }

  public ChannelRecord(RecordSource newRecord) {
    payload = newRecord.getPayload();
    flags  =  newRecord.getFlags();
    mode   = newRecord.getMode();
  }

  public ChannelRecord copy() {
    ChannelRecord ret = new ChannelRecord();
    ret.flags = flags;
    ret.mode = mode;
    ret.payload = payload.copy();
    return ret;
  }
}
