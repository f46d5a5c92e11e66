/*
 * Lists the base parameter names and answers each one from the statement's select part, falling
 * back to its update part.
 */
package JaldaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the values of a query's parameters from its statement; the base ones are the table and the
 * row limit.
 */
public class ParameterBuilder
{
	public List<String> getParameterNames()
	{
		List<String> list = new ArrayList<String>();
		list.add("Table");
		list.add("Limit");
		return list;
	}

	public String getParameterValue(String parameterName, QueryRequest request)
		throws ConnectorException
	{
		// With no statement, or with neither part set, every parameter is empty. Names match
		// ignoring case, and an unknown name gives an empty string.
		QueryRequest.Part part = request.statement == null ? null
			: request.statement.getSelect() != null ? request.statement.getSelect() : request.statement.getUpdate();
		if (part == null)
			return "";
		if (parameterName.equalsIgnoreCase("Table"))
			return ValueUtils.orDefault(part.table, "");
		if (parameterName.equalsIgnoreCase("Limit"))
			return ValueUtils.orDefault(part.limit, "");
		return "";
	}
}
