package JaldaTix;

/**
 * An entity of data that a name can be given to.
 */
class DataEntity
{
}
