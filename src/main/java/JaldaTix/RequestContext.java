/*
 * Carries the inputs, current output item, connection record and service table an operation runs
 * with, and runs nested operations in child contexts. run builds a child that shares the
 * connection and the same service table. It fills the child's inputs from the arguments plus
 * defaults parsed from the operation's description, then executes the operation. Items the child
 * pushes either go to a handler, passed through the parent's current item, or accumulate for
 * invokeForRecords.
 */
package JaldaTix;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What an operation runs on: its inputs, the current output item, the connection settings and the
 * services. Pushed items go to the handler of the caller or, without one, into a list.
 */
public class RequestContext {
    /**
     * Pulls the name and default attributes from input tags: '<input name="top" default="10">'
     * yields ("top","10"). The default must be quoted and must come after the name in the same
     * tag.
     */
    private static final Pattern INPUT = Pattern.compile("<input\\s+name=['\"]?([^'\"\\s>]+)['\"]?[^>]*?\\sdefault=['\"]([^'\"]*)['\"]");

    protected Record inputs = new Record();
    protected Record item = new Record();
    protected Record connection;
    protected Hashtable<String, Object> services;
    protected RequestContext parent;
    protected RecordHandler handler;
    /**
     * Filled only when no handler is set.
     */
    protected Vector<Record> items = new Vector<Record>();

    public RequestContext(Record connection) {
        this.connection = connection;
        this.services = new Hashtable<String, Object>();
    }

    public Record getInputs() {
        return inputs;
    }

    public String getInput(String name) {
        return inputs.get(name);
    }

    public String getValue(String name, int i) {
        return inputs.getValue(name, i);
    }

    public int count(String name) {
        return inputs.count(name);
    }

    public Record createRecord() {
        return new Record();
    }

    public Record getConnection() {
        return connection;
    }

    public Object getService(String name) {
        return services.get(name);
    }

    public void setService(String name, Object service) {
        services.put(name, service);
    }

    /**
     * The current output item.
     */
    public Record getRecord() {
        return item;
    }

    public void setOutput(String name, String value) {
        item.set(name, value);
    }

    /**
     * Hands the current item to the caller's handler, which sees it as its own current item, and
     * starts a new one.
     */
    public void pushItem() throws ConnectorException {
        // The operation gets a fresh item before the handler runs, so two pushed items never share
        // a record.
        Record r = item;
        item = new Record();
        if (handler == null) {
            items.add(r);
            return;
        }
        // The handler sees the pushed item as the parent's getRecord. If the handler did not
        // replace that item, the parent gets a fresh one, so later setOutput calls do not edit a
        // delivered record.
        parent.item = r;
        handler.onRecord(r);
        if (parent.item == r) {
            parent.item = new Record();
        }
    }

    public Record[] getItems() {
        return items.toArray(new Record[0]);
    }

    /**
     * Runs an operation on the arguments, passing each item it pushes to the handler.
     */
    public void execute(ConnectorOperation operation, Record args, RecordHandler handler) throws ConnectorException {
        run(operation, args, handler);
    }

    /**
     * Runs an operation on the arguments and returns the items it pushed.
     */
    public Record[] invokeForRecords(ConnectorOperation operation, Record args) throws ConnectorException {
        return run(operation, args, null).getItems();
    }

    /**
     * Inputs the operation's description gives a default and the arguments lack take that default.
     */
    private RequestContext run(ConnectorOperation operation, Record args, RecordHandler handler) throws ConnectorException {
        RequestContext c = new RequestContext(connection);
        // The child shares this very service table, so a setService call in the child is visible
        // here.
        c.services = services;
        c.parent = this;
        c.handler = handler;
        c.inputs.addAll(args);
        Matcher m = INPUT.matcher(operation.getDescription());
        while (m.find()) {
            // Arguments win: a default is added only when its name is absent, compared ignoring
            // case.
            if (c.inputs.indexOf(m.group(1)) < 0) {
                c.inputs.add(m.group(1), m.group(2));
            }
        }
        operation.execute(c);
        return c;
    }
}
