/*
 * Returns a named section record of the statement being run.
 */
package JaldaTix;

/**
 * The language service: the sections of the statement being run (_query, _update, _where) and
 * the connection (_connection).
 */
public interface ServiceContainer {
    Record getSection(String name);
}
