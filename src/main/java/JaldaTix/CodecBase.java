package JaldaTix;

/**
 * Base of the codecs.
 */
abstract class CodecBase
{
}
