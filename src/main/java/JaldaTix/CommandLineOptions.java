/*
 * Holds what CommandLine.parse collected; parse fills the fields directly.
 */
package JaldaTix;

import java.util.Vector;

/**
 * The flags given on the command line, and the rest of it as the daemon's parameters.
 */
public class CommandLineOptions {
	Vector<String> flags = new Vector<String>();
	StringBuilder parameters = new StringBuilder();

	public boolean has(String option) {
		// Compares with the exact stored spelling, which parse always makes one of the OPTION_
		// constants.
		return flags.contains(option);
	}

	public String getParameters() {
		return parameters.toString();
	}
}
