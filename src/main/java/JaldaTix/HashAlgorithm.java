package JaldaTix;

/**
 * The kind of a hash that a crypto provider hands back.
 */
abstract class HashAlgorithm
{
}
