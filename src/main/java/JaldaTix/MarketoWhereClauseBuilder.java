/*
 * Turns the WHERE clause and column list of a QueryRequest into four request parameters, using the
 * schema records for each column's filterability, xPath name, data type and filterOnly flag.
 * getParameterValue first tries buildParameterValue and falls back to the ParameterBuilder value
 * when that yields an empty string. For Where, collectConditions walks the expression tree into
 * keys like name[=]; for SOAPWhere, collectOperatorConditions produces keys like name<EQ>. Both
 * collect into a Hashtable whose entries are joined with semicolons. IncludeAttributes and
 * SOAPIncludeAttributes list the selected column names, separated by commas and semicolons
 * respectively.
 */
package JaldaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class MarketoWhereClauseBuilder extends ParameterBuilder
{
/**
 * Matched case-insensitively against the requested parameter name in buildParameterValue.
 */
private static String WHERE_PARAM = "Where", 
 INCLUDE_ATTRIBUTES_PARAM = "IncludeAttributes",
 SOAP_WHERE_PARAM    =    "SOAPWhere",
 SOAP_INCLUDE_ATTRIBUTES_PARAM = "SOAPIncludeAttributes";

@Override
public List<String> getParameterNames()
{
	// The base list is extended with the four names and returned.
	List list = super.getParameterNames();
	list.add(WHERE_PARAM);
	list.add(INCLUDE_ATTRIBUTES_PARAM);
	// added for soap request
	list.add(SOAP_WHERE_PARAM);
	list.add(SOAP_INCLUDE_ATTRIBUTES_PARAM);
	return list;
}

@Override
public String getParameterValue(String parameterName, QueryRequest request) throws ConnectorException {
	String value = buildParameterValue(parameterName, request);

	// any other parameter
	if (value == null || value.length() <= 0) {
		value = super.getParameterValue(parameterName, request);
	}

	return value;
}


/**
 * This function handles the Where and IncludeAttributes parameters.
 * It creates the value of the where parameter per the
 * WHERE clause specified by the user.
 * SOAPWhere builds conditions of the form column&lt;OP&gt;value
 * (&lt;EQ&gt;, &lt;NE&gt;, &lt;LT&gt;, &lt;LE&gt;, &lt;GT&gt;, &lt;GE&gt;, &lt;LIKE&gt;).
 *
 * @param parameterName
 *            One of Where or IncludeAttributes. SOAPWhere or SOAPIncludeAttributes.
 * @param request
 *            The request to use for building the parameter.
 * @return The parameter value, or an empty string if it does not apply.
 */
private String buildParameterValue(String parameterName, QueryRequest request) throws ConnectorException {
	// Schema records; IncludeAttributes and both collectors look columns up here by their
	// ColumnName field.
	List records = request.records;

	// Where Parameter
	if (parameterName.equalsIgnoreCase(WHERE_PARAM)) {		
		// Get the value for the Where Param
		Hashtable hashtable = new Hashtable();
		
		// A SELECT's WHERE is used first; an UPDATE's WHERE is used only when there is no select
		// where clause.
		if (request.statement != null && request.statement.getSelect() != null && request.statement.getSelect().where != null) {
			// Get list of where clause conditions
			collectConditions(request.statement.getSelect().where, hashtable, request.parameters, records);
		} else if (request.statement != null && request.statement.getUpdate() != null && request.statement.getUpdate().where != null) {
			// Get list of where clause conditions, for Update
			collectConditions(request.statement.getUpdate().where, hashtable, request.parameters, records);
		}

		StringBuilder list = new StringBuilder();
	    // Entries are emitted in Hashtable enumeration order, not in where-clause order; id = 5 OR
	    // id = 7 alone produces id[=]5,7.
	    Enumeration enumer = hashtable.keys();
	    while (enumer.hasMoreElements()) {
	    	String key = (String)enumer.nextElement();
	    	if (list.length() > 0) {
	    		list.append(";");
	    	}

	    	list.append(key).append(hashtable.get(key));
	    	 
	    }

	    // When no conditions were collected, control falls through to the empty-string return, so
	    // the base builder's value is used.
	    if(list.length() > 0){
	    	return list.toString();
	    }

	// IncludeAttributes Parameter
	} else if (parameterName.equalsIgnoreCase(INCLUDE_ATTRIBUTES_PARAM)) {
		// SELECT Clause
		if (request.statement != null && request.statement.getSelect() != null && request.statement.getSelect().columns != null) {

			// Do not request fields that are marked other:filterOnly
			Hashtable ht = new Hashtable();
			String useOnly;
			// Maps each lowercased ColumnName to its record index, so selected columns can be
			// matched case-insensitively.
			for (int i = 0; i < records.size(); i++) {
				ht.put(((Record)records.get(i)).get("ColumnName").toLowerCase(), i);
			}
			
			StringBuilder list = new StringBuilder();
			ArrayList select = request.statement.getSelect().columns;
			for (int i = 0; i < select.size(); i++) {
				// Do not request fields that are marked other:filterOnly
				if (ht.containsKey(((SelectColumn)select.get(i)).name.toLowerCase())) {
					// Selected names absent from the schema are skipped, as are names whose
					// other:filterOnly reads true; SELECT Id, Score with Score marked filterOnly
					// gives Id.
					useOnly = ((Record)records.get((Integer)ht.get(((SelectColumn)select.get(i)).name.toLowerCase()))).get("other:filterOnly");
					if (ValueUtils.toBoolean(useOnly, false) == true) {
						continue;
					} else {
						if (list.length() > 0) {
							list.append(",");
						}
						list.append(((SelectColumn)select.get(i)).name);
					}
				}
			}
			// request all fields when none were selected
			if (list.length() == 0) {
				// Requests every field when no selected column survived, for example when all of
				// them are filterOnly or unknown.
				list.append("*");
			}
			return list.toString();
		}
	}  else if (parameterName.equalsIgnoreCase(SOAP_WHERE_PARAM)) {	
		// Only a SELECT's WHERE is read here, so UPDATE statements yield no SOAPWhere value.
		Hashtable hashtable = new Hashtable();
		
		if (request.statement != null && request.statement.getSelect() != null && request.statement.getSelect().where != null) {
			// Get list of where clause conditions
			collectOperatorConditions(request.statement.getSelect().where, hashtable, request.parameters, records);
		} 

		StringBuilder list = new StringBuilder();
	    Enumeration enumer = hashtable.keys();
	    while (enumer.hasMoreElements()) {
	    	String key = (String)enumer.nextElement();
	    	if (list.length() > 0) {
	    		list.append(";");
	    	}

	    	// Entries look like name<EQ>value, with repeated values joined by a pipe, for example
	    	// Id<EQ>5|7.
	    	list.append(key).append(hashtable.get(key));
	    	 
	    }

	    if(list.length() > 0){
	    	return list.toString();
	    }

	// SOAPIncludeAttributes Parameter
	} else if (parameterName.equalsIgnoreCase(SOAP_INCLUDE_ATTRIBUTES_PARAM)) {
		// SELECT Clause
		if (request.statement != null && request.statement.getSelect() != null && request.statement.getSelect().columns != null) {			
			// Unlike IncludeAttributes, every selected column is listed with no schema check and
			// no * fallback.
			StringBuilder list = new StringBuilder();
			ArrayList select = request.statement.getSelect().columns;
			for (int i = 0; i < select.size(); i++) {
				if (i > 0) {
					list.append(";");
				}
				list.append(((SelectColumn)select.get(i)).name);
			}			
			return list.toString();
		}
	} 

	// Returned for unrecognized names and for handled parameters that produced nothing, which
	// makes getParameterValue use the base value.
	return "";
}


/**
 * Parses the Where clause and stores the key/value pair
 * for building the where parameter value.
 *
 * @param node
 *   The boolean expression to parse.
 * @param hashtable
 *   The Hashtable to save the conditions
 * @param parameters
 *   The values for parameterized queries.
 * @param records
 *   The list of records from the schema.
 *
 * @throws ConnectorException
 *   If the conditions are invalid.
 */
private void collectConditions(Expression node, Hashtable hashtable,
    List<QueryParameter> parameters, List<Record> records) throws ConnectorException {

	// A missing subtree contributes nothing.
	if (node == null) {
		return;
	}

	// Logical nodes are handled in order: the left subtree, then a check of the two comparisons
	// adjacent to this operator, then the right subtree.
	if (node instanceof LogicalExpression) {

		LogicalExpression le = (LogicalExpression)node;
		collectConditions(le.left, hashtable, parameters, records);
		String leftName = null;
		ComparisonExpression leftExpression = null;
		// Finds the comparison nearest this operator on the left by following right children; for
		// (a=1 OR a=2) AND b>3 the left neighbour is a=2.
		for (Object o = le.left; ; o = ((LogicalExpression)o).right) {
			if (!(o instanceof LogicalExpression)) {
				leftExpression = (ComparisonExpression)o;
				leftName = leftExpression.column.name;
				break;
			}
		}

		String rightName = null;
		ComparisonExpression rightExpression = null;
		// The right neighbour is found the same way by following left children, giving b>3 in the
		// example above.
		for (Object o = le.right; ; o = ((LogicalExpression)o).left) {
			if (!(o instanceof LogicalExpression)) {
				rightExpression = (ComparisonExpression)o;
				rightName = rightExpression.column.name;
				break;
			}
		}

		switch(le.operator) {
			case And:
				// AND on one column (names compared case-insensitively) needs two different
				// operators, neither of them =. So x>1 AND x<5 passes, while x=1 AND x>0 or x>1
				// AND x>2 throws.
				if (leftName.toLowerCase().equals(rightName.toLowerCase())) {
		            // same field ...
		            String leftOperator = leftExpression.operator;
		            String rightOperator = rightExpression.operator;
		            if (!leftOperator.equals(rightOperator) && !leftOperator.equals("=") && !rightOperator.equals("=")) {
		            	// different operators are used so it's ok ...
		            	break;
		            } else {
		            	throw new ConnectorException("MarketoQueryItemImpl",
		               "Invalid use of AND operator.  "
		               + "An AND cannot be performed on the same column using the specified operators: "
		               + leftName + " AND " + rightName);
		            }
				}
				break;
			case Or:
				// OR is allowed only between comparisons on the same column, so a=1 OR a=2 passes
				// and a=1 OR b=2 throws.
				if (!leftName.toLowerCase().equals(rightName.toLowerCase())) {
					throw new ConnectorException("MarketoQueryItemImpl",
						"Invalid use of OR operator.  "
			            + "An OR cannot be performed on different columns: " + leftName
			            + " OR " + rightName);
				}
				break;

			// Any operator other than And or Or is rejected.
			default:
				throw new ConnectorException("MarketoQueryItemImpl",
					"Invalid logical operator.  "
					+ "Only the AND and OR operators are supported.");
		}

		collectConditions(le.right, hashtable, parameters, records);
	} else {
		// Leaf nodes must be comparisons; the column is resolved against the schema records before
		// its condition is checked.
		ComparisonExpression expression = (ComparisonExpression)node;
		String value = "";
		String value1;

		// Get the ColumnName being used in this condition
		String colName = expression.column.name;
		String xPath = "";
		String dataType = "string";
		boolean required = false;

		// Get the xPath and DataType for the column
		int i = 0;
		// The first record whose ColumnName matches case-insensitively decides the name and type;
		// with no match the written column name is kept and the type stays string.
		for (Record r : records) {
			String columnName = r.get("ColumnName");
			if (columnName.equalsIgnoreCase(colName)) {
				// A matching column whose other:Filterable does not read as true is rejected, with
				// false as the default.
				if (!ValueUtils.toBoolean(r.get("other:Filterable"), false)) {
			        throw new ConnectorException("MarketoQueryItemImpl",
			            "The Marketo API does not support filtering results on " +
			            colName + ".");
			     }

				// only the last part of the xPath is used for the parameter
				xPath = ValueUtils.orDefault(r.get("other:xPath"), "");
				// Index just after the last slash, or 0 when there is none; a/b/c gives c, and an
				// xPath without slashes is used whole.
				int index = xPath.lastIndexOf('/') + 1;

				// fall back to the ColumnName when the xPath gives no name
				value1 = xPath.substring(index);
				if (value1.length() > 0) {
					colName = value1;
				} else {
					// An empty xPath, or one that ends in a slash, leaves the schema's ColumnName
					// spelling.
					colName = columnName;
				}

				dataType = r.get("DataType").toLowerCase();
				required= ValueUtils.toBoolean(r.get("Required"), false);
				break;
			}
		}

		// Get the condition and the value
		String condition = expression.operator;

		// Only = and IN are accepted, plus > and >= on a column whose resolved name is
		// activitydate in any case; score > 5 therefore throws below.
		if((colName.toLowerCase().equals("activitydate") && (condition.equals(">") || condition.equals(">="))) ||
		  condition.equals("=") || condition.toUpperCase().equals("IN")) {

			// format datetime value
			if (dataType.equals("datetime")) {
				// Datetime columns are reparsed and reformatted by formatDateTimeCondition; other
				// values are used as resolved.
				value = formatDateTimeCondition(expression, parameters);
			} else {
				value = ValueResolver.resolve(expression, parameters);
			}

			// Strip the list delimiters from IN values and treat them as "="
			if (condition.toUpperCase().equals("IN")) {
				// A resolved IN value such as ('a','b') becomes a,b, and the condition is then
				// keyed as =.
				value = ValueUtils.replace(value, "(", "");
				value = ValueUtils.replace(value, ")", "");
				value = ValueUtils.replace(value, "'", "");
				value = ValueUtils.replace(value, "\"", "");
				condition = "=";
			}
			
			// Cookies is passed as cookie
			if (colName.toLowerCase().equals("cookies")) {
				// This runs after the IN handling, so such a column is keyed as cookie[=].
				colName = "cookie";
			}
			
			// Save the Condition Information
			String key = colName + "[" + condition + "]";
			// Repeated conditions on the same key are joined into a comma-separated list.
			if (hashtable.containsKey(key)) {
				// For example, id=5 OR id=7 leaves the single key id[=] mapped to 5,7.
				value1 = (String)hashtable.get(key);
				hashtable.remove(key);
				hashtable.put(key, value1 + "," + value);
			} else {
				hashtable.put(key,value);
			}
		} else {
			// Reached for operators such as <, != or LIKE, and for > or >= on any column other
			// than activitydate.
			throw new ConnectorException("MarketoQueryItemImpl","Invalid condition ("
				+ condition + ") for: " + colName +".");
		}
	}
}


/**
 * Parses the Where clause and stores the key/value pair
 * for building the SOAP where parameter value.
 *
 * @param node     The boolean expression to parse.
 * @param hashtable   The Hashtable to save the conditions
 * @param parameters  The values for parameterized queries.
 * @param records     The list of records from the schema.
 *
 * @throws ConnectorException If the conditions are invalid.
 */

private void collectOperatorConditions(Expression node, Hashtable hashtable,
    List<QueryParameter> parameters, List<Record> records) throws ConnectorException {
	if (node == null) {
		return;
	} 

	// The neighbour checks below match those in collectConditions, so the AND and OR rules are
	// identical.
	if (node instanceof LogicalExpression) {
		LogicalExpression le = (LogicalExpression)node;
		collectOperatorConditions(le.left, hashtable, parameters, records);
		String leftName = null;
		Object op = le.left;
		
		// Walks right children to reach the comparison adjacent to the operator on its left side.
		while (op instanceof LogicalExpression) {
			op = ((LogicalExpression)op).right;
		}

		ComparisonExpression leftExpression = (ComparisonExpression)op;
		leftName = leftExpression.column.name;		

		String rightName = null;
		op = le.right;
		
		// Walks left children to reach the comparison adjacent to the operator on its right side.
		while (op instanceof LogicalExpression) {
			op = ((LogicalExpression)op).left;
		}
		ComparisonExpression rightExpression = (ComparisonExpression)op;
		rightName = rightExpression.column.name;		

		switch(le.operator) {
			case And:
				if (leftName.toLowerCase().equals(rightName.toLowerCase())) {
		            // same field ...
		            String leftOperator = leftExpression.operator;
		            String rightOperator = rightExpression.operator;
		            if (!leftOperator.equals(rightOperator) && !leftOperator.equals("=") && !rightOperator.equals("=")) {
		            	// different operators are used so it's ok ...
		            	break;
		            } else {
		            	throw new ConnectorException("MarketoQueryItemImpl",
		               "Invalid use of AND operator.  "
		               + "An AND cannot be performed on the same column using the specified operators: "
		               + leftName + " AND " + rightName);
		            }
				}
				break;
			case Or:
				if (!leftName.toLowerCase().equals(rightName.toLowerCase())) {
					throw new ConnectorException("MarketoQueryItemImpl",
						"Invalid use of OR operator.  "
			            + "An OR cannot be performed on different columns: " + leftName
			            + " OR " + rightName);
				}
				break;

			default:
				throw new ConnectorException("MarketoQueryItemImpl",
					"Invalid logical operator.  "
					+ "Only the AND and OR operators are supported.");
		}

		collectOperatorConditions(le.right, hashtable, parameters, records);
	} else {
		ComparisonExpression expression = (ComparisonExpression)node;
		
		// Get the ColumnName being used in this condition
		String colName = expression.column.name;
		String xPath = "";
		String dataType = "string";
		boolean required = false;

		// Get the xPath and DataType for the column
		int i = 0;
		// Unlike collectConditions, this lookup does not check columns for other:Filterable.
		for (Record r : records) {
			String columnName = r.get("ColumnName");
			if (columnName.equalsIgnoreCase(colName)) {
				// only the last part of the xPath is used for the parameter
				xPath = ValueUtils.orDefault(r.get("other:xPath"), "");
				int index = xPath.lastIndexOf('/') + 1;

				// fall back to the ColumnName when the xPath gives no name
				String lastPart = xPath.substring(index);
				if (lastPart.length() > 0) {
					colName = lastPart;
				} else {
					colName = columnName;
				}

				dataType = r.get("DataType").toLowerCase();
				required= ValueUtils.toBoolean(r.get("Required"), false);

				break;
			}
		}
		
		// Get the condition and the value
		String condition = expression.operator;			
				
		// Each SQL operator maps to a bracketed token; IN shares <EQ> with =, and its value is
		// used as resolved.
		if (condition.equals("!=")) {
			condition = "<NE>";
		} else if (condition.equals("<")) {
			condition = "<LT>";
		} else if (condition.equals("<=")) {
			condition = "<LE>";
		} else if (condition.equals(">")) {
			condition = "<GT>";
		} else if (condition.equals(">=")) {
			condition = "<GE>";
		} else if (condition.toUpperCase().equals("LIKE")) {
			condition = "<LIKE>";
		} else if (condition.equals("=") || condition.toUpperCase().equals("IN")) {
			condition = "<EQ>";
		} else {
			throw new ConnectorException("MarketoQueryItemImpl","Invalid condition ("
				+ condition + ") for: " + colName +".");
		}
		String value = "";		
		
		// format datetime value
		if (dataType.equals("datetime") || colName.endsWith("UpdatedAt") || colName.endsWith("CreatedAt")) {
			value = formatDateTimeCondition(expression, parameters);
		} else {
			value = ValueResolver.resolve(expression, parameters);
		}
		
		// Save the Condition Information
		String key = colName + condition;
		// if attribute exists, add with | separator
		if (hashtable.containsKey(key)) {
			// For example, x = 1 OR x = 2 leaves one entry, x<EQ> mapped to 1|2.
			String previous = (String)hashtable.get(key);
			hashtable.remove(key);
			hashtable.put(key, previous + "|" + value);
		} else {
			// add
			hashtable.put(key,value);
		}
	} // if instance of logical exp
}

/**
 * Formats a datetime condition value from the where clause as yyyy-MM-dd'T'HH:mm:sszzz.
 * @param expr the condition holding the value
 * @param parameters the values for parameterized queries
 * @return the formatted datetime
 */
private static String formatDateTimeCondition(ComparisonExpression expr, List<QueryParameter> parameters) throws ConnectorException {
	// get value that was entered in the where clause
	String value = ValueResolver.resolve(expr, parameters);
	DateParser datetime = null;
	
	// try to parse the value
	try {
		// A parse failure is replaced with an error quoting the raw value, and the parser's own
		// message is dropped.
		datetime = DateParser.parse(value);
	} catch (ConnectorException ex) {
		throw new ConnectorException("MarketoQueryItemImpl", "Invalid Datetime format specified in WHERE clause (" + value + ")");
	}
	
	// reformat parsed datetime object to proper format (yyyy-MM-dd'T'HH:mm:sszzz)
	return datetime.format("yyyy-MM-dd'T'HH:mm:sszzz");
	
}
}
