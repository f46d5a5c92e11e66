package JaldaTix;

/** 
 * #CodecBase that does nothing.
 */
class PlaceholderCodec
	extends CodecBase
{
}
