package JaldaTix;

import java.security.SecureRandom;

/**
 * The kind of a random number generator that a crypto provider hands back.
 */
class RandomNumberGenerator extends SecureRandom
{
}
