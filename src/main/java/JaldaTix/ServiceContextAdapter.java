/*
 * Adapts a ServiceContext to ServiceContainer by forwarding each call to the wrapped service. A
 * feed lookup that finds nothing returns null, and a missing function or formatter yields an empty
 * string rather than an error.
 */
package JaldaTix;

import java.io.IOException;

public class ServiceContextAdapter
	implements ServiceContainer
{
	private ServiceContext service = null;

	public ServiceContextAdapter(ServiceContext service)
	{
		this.service = service;
	}

	public void writeToOutput(String text)
		throws IOException
	{
		// Writing is skipped when the service has no writer, and each write is flushed at once.
		if (service.getWriter() != null)
		{
			service.getWriter().write(TextEncoder.encode(text));
			service.getWriter().flush();
		}
	}

	public Record getSection(String name)
	{
		FeedRecord record = null;
		FeedData data = service.findFeed(name);
		if (data != null)
		{
			record = new FeedRecord(data);
			record.setFromStore(true);
		}

		return record;
	}

	public String callFunction(String name, String[] args, String[] outParams)
		throws ConnectorException
	{
		String res = "";

		ScalarFunction function = service.getFunction(name);
		if (function != null)
			res = function.execute(args, outParams);

		return res;
	}

	public String formatRecord(String info, Record record, String[] params)
		throws ConnectorException
	{
		String res = "";

		Formatter formatter = service.getFormatter(info);
		if (formatter != null)
			res = formatter.format(record, params);

		return res;
	}

	public String formatFeed(String name, String info, String[] params)
		throws ConnectorException
	{
		// Any failure from validateFeed surfaces first; past it this method always throws
		// Not_Implemented.
		service.validateFeed(name);
		throw new ConnectorException("Not_Implemented", "The formatting for a feed has not yet been implemented in the language service.");
	}

	public void storeFeed(String name, Record record)
		throws ConnectorException
	{
		// The record must be a FeedRecord, such as getSection returns; any other Record type fails
		// the cast.
		FeedData data = ((FeedRecord)record).getData();
		FeedStore store = service.getFeedStore(name);
		store.store(data);
	}

	public void setProperty(String propertyName, String propertyValue, String propertyData)
		throws ConnectorException
	{
		service.getProperties().setProperty(propertyName, propertyValue, propertyData);
	}
}
