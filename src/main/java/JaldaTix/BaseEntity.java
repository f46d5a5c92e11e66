package JaldaTix;

/**
 * Base of the entity descriptors.
 */
public abstract class BaseEntity
{
}
