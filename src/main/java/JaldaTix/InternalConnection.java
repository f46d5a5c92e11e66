/*
 * Keeps a connection's name and properties, lower-casing keys on both set and get so that lookups
 * ignore case, and tracks whether it is open. open resets keyCheckPending and logs at level 1. log
 * appends a timestamped line to the Logfile only when one is set and the level is at most
 * Verbosity, which defaults to 1.
 */
package JaldaTix;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

/**
 * The settings of one driver connection. Property names match without regard to case; an unset
 * property reads as null. Messages go to the Logfile when their level is within Verbosity.
 */
public class InternalConnection {
	public String url;
	public boolean keyCheckPending = true;
	private String name;
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	private boolean open;

	public InternalConnection(String name) {
		this.name = name;
	}

	public void setProperty(String key, String value) {
		properties.put(key.toLowerCase(), value);
	}

	public String getProperty(String key) {
		return properties.get(key.toLowerCase());
	}

	public Hashtable<String, String> getProperties() {
		return properties;
	}

	public void open() {
		open = true;
		keyCheckPending = true;
		log(name + ": connection opened with Schema=" + getProperty("Schema"), 1);
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		// Only an open connection logs its close, so a repeated close writes one line.
		if (open) log(name + ": connection closed", 1);
		open = false;
	}

	public void log(String message, int level) {
		String file = getProperty("Logfile");
		if (ValueUtils.isEmpty(file) || level > ValueUtils.toInt(getProperty("Verbosity"), 1)) return;
		try (FileWriter w = new FileWriter(file, true)) {
			w.write(new Date() + " [" + level + "] " + message + System.lineSeparator());
		} catch (IOException e) {
		}
	}
}
