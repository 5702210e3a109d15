/*
 * Runs an all-versus-all ANI comparison over a workspace directory as a command-line plugin. The
 * CLI calls init, which records the command name, and then execute, which reads the workspace (-d)
 * and method (-m) options and passes them to runani. runani drives the API in two steps: it runs
 * the pairwise comparisons, then builds the matrix from the cached results. Any Throwable is
 * printed with its stack trace and rethrown as a plain Exception carrying the same message, so the
 * caller sees the run as failed.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.util.Properties;

import jspecies.api.API;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ANICommand implements CommandPlugin {

	private static final char OPTION_WORKSPACE_DIRECTORY = 'd';
	private static final char OPTION_METHOD = 'm';

	private String operation;

	public ANICommand() {
		super();
	}

	public void init(Properties props) throws Exception {
		operation = props.getProperty("command.name");
	}

	/***
	 * @param line
	 *            The parsed arguments the user passed in
	 * @param opts
	 *            The raw Options used to tell the command-line parser what to
	 *            look for.
	 */
	public void execute(CommandLine line, Options opts) throws Exception {
		System.setProperty("java.awt.headless", "true");

		String workspace = line.getOptionValue(OPTION_WORKSPACE_DIRECTORY);
		String method = line.getOptionValue(OPTION_METHOD);

		runani(workspace, method);

	}

	public void runani(String workspace, String method) throws Exception {

		try {

			API api = new API(workspace);
			System.out.println("Running ANI.  workspace=" + workspace + " : Method=" + method);
			// The second argument is passed as 0.0. The comparisons must finish before
			// calculateMatrixFromCache reads their cached results, so these two calls cannot be
			// swapped.
			api.ALLvsALL(method, 0.0);
			System.out.println("ANI Comparisons Finished. Calculating ANI Matrix...");
			api.calculateMatrixFromCache(method, true);
			System.out.println("ANI Finished!");
			System.out.println("The new matrix file should be in the matrix directory in: " + workspace);
			System.out.println("Check the workspace.log file for further details");

		} catch (Throwable t) {
			String msg = "ANI Run Failed. See error log for more information. Exception Message: " + t.getMessage();
			System.err.println(msg);
			t.printStackTrace();
			// Toss exception to tell CLI this was a failed transaction
			throw new Exception(msg);
		}

	}

	public static void main(String args[]) throws Exception {
		ANICommand cmd = new ANICommand();
		cmd.runani("/tmp/workspace", "blast");
	}

}
