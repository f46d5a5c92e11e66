/*
 * Interface that every operation implements: a self-description and an execute step run against
 * the request context.
 */
package JaldaTix;

/**
 * An operation run on a RequestContext; its description lists its inputs and their defaults.
 */
public interface ConnectorOperation {
    String getDescription();

    void execute(RequestContext context) throws ConnectorException;
}
