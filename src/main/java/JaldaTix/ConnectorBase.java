package JaldaTix;

/**
 * Base of the connectors.
 */
abstract class ConnectorBase
{
}
