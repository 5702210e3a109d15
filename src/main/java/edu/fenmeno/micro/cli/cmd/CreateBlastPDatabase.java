/*
 * Builds a protein sequence file for BLASTP from a directory of inputs, as a command-line plugin.
 * execute takes the directory (-d) and output (-o) options and calls go. go checks the directory
 * with FileSystem.check and has BlastP write the combined output. It then checks the output file
 * the same way and reminds the user to index it with formatdb.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.io.File;
import java.util.Properties;

import micro.tools.functionalPrediction.blastp.BlastP;
import micro.util.FileSystem;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CreateBlastPDatabase implements CommandPlugin {

	private static final char OPTION_DIRECTORY = 'd';
	private static final char OPTION_OUTPUT = 'o';

	private String operation;

	public CreateBlastPDatabase() {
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

		String dir = line.getOptionValue(OPTION_DIRECTORY);
		String output = line.getOptionValue(OPTION_OUTPUT);		
		go(dir,output);
	}

	public void go(String dir, String output) throws Exception {
	
		FileSystem.check(new File(dir));
		BlastP blastP = new BlastP();
		System.out.println("Collecting sequences from the following directory=" + dir + " : output=" + output);
		blastP.createBlastPDatabase(dir, output);
		// Runs only after createBlastPDatabase returns, so the check applies to the file it has
		// just written.
		FileSystem.check(new File(output));
		System.out.println("Database Calculation Finished!  You will still need to use formatdb from the blast package to index the new database (see the help text for this command on how to do this)");
	}
	
	/**
	 * Calls go with fixed local paths and prints only the message of any exception it throws.
	 */
	public static void main(String args[]){
		try {
			CreateBlastPDatabase makeit = new CreateBlastPDatabase();
			makeit.go("/Users/exampleuser/workspace/microbiome/trunk/micro_cli/mlst","/Users/exampleuser/workspace/microbiome/trunk/micro_cli/mlst/protein/combined.fa");
		} catch (Exception e) {
			System.out.println("exception"+e.getMessage());
		}
		
	}

}
