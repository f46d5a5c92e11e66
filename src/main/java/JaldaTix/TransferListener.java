/*
 * Receives the start of a transfer in one direction, its data chunks with byte count and percent
 * done, and its end.
 */
package JaldaTix;

/**
 * The data events of a transfer; direction 1 is a download.
 */
interface TransferListener
{
    void onTransferStart(int direction);

    void onData(int direction, long bytesTransferred, int percentDone, byte[] data);

    void onTransferEnd(int direction);
}
