/*
 * Lists table descriptors for a request. execute reads the connection string and filter inputs,
 * lists table descriptors through a DbConnection and closes it. It then pushes one output item per
 * descriptor. getDescription advertises the same inputs that execute reads.
 */
package JaldaTix;

import java.util.List;

public class AdoGetTablesActivity
  implements ConnectorOperation
{
  public String getDescription()
  {
    StringBuilder description = new StringBuilder();
    description.append("<rsb:info desc='Gets the table descriptors. Uses the internal cache if applicable.'>");
    description.append("<ns prefix='ado' name='http://www.vendor.example/ns?AdoOps/'/>");
    description.append("<input name='").append(DbConnection.CONNECTION_STRING).append("' desc='The connection string used to initialize a connection.' req='true'/>");
    description.append("<input name=sysresults desc='Should the listing be as exactly as it is from sys_tables scripts?' value='TRUE, FALSE' def='TRUE'/>");
    description.append("<input name='tablename' desc='The tablename used to narrow the results.'/>");
    description.append("<input name='includinghidden' desc='Determines whether to return the hidden tables.' def='true'/>");
    description.append("<output name='*:*' desc='The table descriptors.'/>");
    description.append("</rsb:info>");
    return description.toString();
  }

  public void execute(RequestContext context)
    throws ConnectorException
  {
    DbConnection dbManager = new DbConnection();
    List tbList = null;
    try
    {
      dbManager.setConnectionString(context.getInput(DbConnection.CONNECTION_STRING));
      // The connection is opened only when it is not already open, and the finally block below
      // closes it on every path.
      if (!dbManager.isOpen())
      {
        dbManager.open();
      }

      // Both flags default to true, which matches the def values advertised in getDescription.
      boolean sysResults = ValueUtils.toBoolean(context.getInput("sysresults"), true);
      boolean includingHidden = ValueUtils.toBoolean(context.getInput("includinghidden"), true);

      String tableName = context.getInput("tablename");

      tbList = dbManager.listObjects(SchemaObjectType.ST_TABLE, tableName, sysResults, includingHidden);
    }
    catch (Exception e)
    {
      // A failure while opening or listing is rethrown as a formatted adoGetTables error that
      // carries the cause's message.
      throw MessageCatalog.createError("adoGetTables", "Unable to get table metadata. Error: {0}", new Object[] { ValueUtils.errorMessage(e) });
    } finally {
      try {
        // This runs on success and on failure alike; a failure to close is rethrown as a
        // ConnectorException.
        dbManager.close();
      } catch (Exception e) {
        throw new ConnectorException("adoGetTables", e.getMessage());
      }
    }
    // Records are pushed only after the connection is closed. Each descriptor's fields are added
    // to the current record before pushItem emits it.
    if (tbList != null)
      for (Record table : (List<Record>)tbList) {
        context.getRecord().addAll(table);
        context.pushItem();
      }
  }
}
