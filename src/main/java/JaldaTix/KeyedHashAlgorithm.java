package JaldaTix;

/**
 * The kind of a keyed hash (MAC) that a crypto provider hands back.
 */
abstract class KeyedHashAlgorithm extends HashAlgorithm
{
}
