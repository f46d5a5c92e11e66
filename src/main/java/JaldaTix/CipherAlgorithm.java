package JaldaTix;

/**
 * Base of the block ciphers.
 */
class CipherAlgorithm extends SymmetricAlgorithm
{
}
