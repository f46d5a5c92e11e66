/*
 * Extends the request context with a module locator and with items that are named as they start.
 * startItem finishes the previous item by pushing it, but only when it holds values, and then
 * names the next one. invokeForRecords runs an operation on a fresh server context that shares the
 * locator, connection and services, and returns that context's items.
 */
package JaldaTix;

/**
 * A request context of the server, which knows where the modules are. Its items are started by
 * name; the item an operation leaves open is pushed when it ends.
 */
public class ServerRequestContext extends RequestContext {
  private ModuleLocator locator;

  public ServerRequestContext(ModuleLocator locator, Record connection) {
    super(connection);
    this.locator = locator;
  }

  public ModuleLocator getLocator() {
    return locator;
  }

  /**
   * Pushes the current item when it has values, and names the next one.
   */
  public void startItem(String name) throws ConnectorException {
    // An empty record is never pushed, so two calls in a row only rename the item.
    if (getRecord().size() > 0) {
      pushItem();
    }
    getRecord().setElementName(name);
  }

  /**
   * Runs the operation on a server context of its own, with the inputs (and their defaults) that
   * a RequestContext gives it, and returns its items.
   */
  public Record[] invokeForRecords(ConnectorOperation operation, Record args) throws ConnectorException {
    ServerRequestContext server = new ServerRequestContext(locator, connection);
    server.services = services;
    super.invokeForRecords(new ConnectorOperation() {
      public String getDescription() {
        return operation.getDescription();
      }

      public void execute(RequestContext context) throws ConnectorException {
        // The inputs are taken from the context the base class passes, so the operation sees the
        // defaults that context applied.
        server.inputs = context.getInputs();
        operation.execute(server);
        // Starting an unnamed item pushes the row the operation left open, so its last row appears
        // in getItems.
        server.startItem("");
      }
    }, args);
    return server.getItems();
  }
}
