package JaldaTix;

/**
 * The kind of a symmetric cipher that a crypto provider hands back.
 */
abstract class SymmetricAlgorithm
{
}
