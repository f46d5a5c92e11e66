/*
 * Command-line entry point that runs exactly one action, chosen by the first matching option in a
 * fixed order. The order is: print the node id, print the version banner, run an interactive
 * license install that reads answers from standard input, or otherwise start the daemon. Any
 * exception prints its message and ends the process with status -1.
 */
package cdata.jdbc.marketo;

import JaldaTix.CommandLine;
import JaldaTix.DaemonBase;
import JaldaTix.LicenseManager;
import JaldaTix.CommandLineOptions;

import java.io.InputStreamReader;

public class MarketoDriverMain {
	public MarketoDriverMain() {
	}

	public static void main(String[] args) {
		try {
			CommandLineOptions opts = CommandLine.parse(args);
			if (opts.has(CommandLine.OPTION_NODE_ID)) {
				System.out.println(LicenseManager.LIC_GETNODEID());
			} else if (opts.has(CommandLine.OPTION_VERSION)) {
				System.out.println("\r\nExamplesoft JDBC Driver for Marketo 2015 (Build: 15.0.5816.0)\r\nCopyright (c) 2015 Examplesoft Corp. - All rights reserved.");
			} else if (opts.has(CommandLine.OPTION_INSTALL_LICENSE)) {
				marketo2015LicenseInstaller installer = new marketo2015LicenseInstaller();
				// The installer reads its answers from standard input, so this mode needs a
				// console or piped input.
				installer.setResponseReader(new InputStreamReader(System.in));
				installer.install();
			}  else {
				DaemonBase daemon = new marketo2015Daemon();
				// The daemon receives the parsed options and the display name, and its start is
				// reached through runDaemon.
				CommandLine.runDaemon(daemon, opts, "Examplesoft JDBC Driver For Marketo 2015");
			}
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());

			System.exit(-1);
		}
	}
}
