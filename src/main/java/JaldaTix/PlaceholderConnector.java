/*
 * Declares a package-private ConnectorBase subclass that adds no members of its own.
 */
package JaldaTix;

class PlaceholderConnector extends ConnectorBase {
    
}
