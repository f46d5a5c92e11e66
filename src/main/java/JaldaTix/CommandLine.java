/*
 * Splits command-line arguments into known flags and a parameter string, then starts a daemon with
 * those parameters.
 */
package JaldaTix;

/**
 * The command line: each OPTION_ flag (case ignored) is an option, everything else goes, in order
 * and space separated, to the daemon as its parameters.
 */
public class CommandLine {
	public static final String OPTION_VERSION = "-version";
	public static final String OPTION_NODE_ID = "-getnodeid";
	public static final String OPTION_INSTALL_LICENSE = "-license";
	private static final String[] OPTIONS = { OPTION_VERSION, OPTION_NODE_ID, OPTION_INSTALL_LICENSE };

	public static CommandLineOptions parse(String[] args) {
		CommandLineOptions opts = new CommandLineOptions();
		next:
		for (String arg : args) {
			for (String option : OPTIONS) {
				if (option.equalsIgnoreCase(arg)) {
					// Stores the canonical spelling, so -VERSION is found by has(OPTION_VERSION).
					// A repeated flag is stored twice.
					opts.flags.add(option);
					// Skips the parameter append for an argument that matched a flag.
					continue next;
				}
			}
			if (opts.parameters.length() > 0) opts.parameters.append(' ');
			opts.parameters.append(arg);
		}
		return opts;
	}

	public static void runDaemon(DaemonBase daemon, CommandLineOptions opts, String product) throws Exception {
		System.out.println("Starting " + product + "...");
		// start throws unless the daemon is licensed.
		daemon.start(opts.getParameters());
	}
}
