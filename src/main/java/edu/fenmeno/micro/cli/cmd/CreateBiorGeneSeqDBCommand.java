/*
 * Command-line plugin that gathers gene sequences from a directory into a database file through
 * ProdigalGeneExtractor. init records the command name. execute reads the directory (-d) and
 * output (-o) options, runs parsedir on them, and prints that the result still needs tabix
 * indexing.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.util.Properties;

import micro.tools.genePrediction.ProdigalGeneExtractor;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CreateBiorGeneSeqDBCommand implements CommandPlugin {

	private static final char OPTION_DIRECTORY = 'd';
	private static final char OPTION_OUTPUT = 'o';

	private String operation;

	public CreateBiorGeneSeqDBCommand() {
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
		// Set before any extraction work, so AWT classes run without a display.
		System.setProperty("java.awt.headless", "true");

		String dir = line.getOptionValue(OPTION_DIRECTORY);
		String output = line.getOptionValue(OPTION_OUTPUT);
		ProdigalGeneExtractor se = new ProdigalGeneExtractor();
		System.out.println("Collecting sequences from the following directory=" + dir + " : output=" + output);
		se.parsedir(dir, output);
		System.out.println("Database Calculation Finished!  You will still need to use tabix to index the new BioR database (see the help text for this command on how to do this)");
	}

}
