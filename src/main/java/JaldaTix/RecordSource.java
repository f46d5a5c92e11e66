/*
 * Supplies the payload, flags and mode that a channel record is built from.
 */
package JaldaTix;

/**
 * What a channel record is made from.
 */
interface RecordSource
{
	RecordPayload getPayload();

	short getFlags();

	short getMode();
}
