/*
 * Command-line command that imports a FASTA file into a workspace. execute reads the workspace
 * directory from option d and the file path from option i, then exe opens an API on that workspace
 * and calls its importFasta.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.util.Properties;

import jspecies.api.API;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ImportFastaCommand implements CommandPlugin {
	
	private static final char OPTION_WORKSPACE_DIRECTORY = 'd';
	private static final char OPTION_IMPORT_FILE = 'i';
	
	private String operation;
	
	@Override
	public void init(Properties props) throws Exception {
		this.operation = props.getProperty("command.name");
	}

	@Override
	public void execute(CommandLine line, Options opts) throws Exception {
		// Headless mode is set before any API object is created.
		System.setProperty("java.awt.headless", "true");
		String workspace = line.getOptionValue(OPTION_WORKSPACE_DIRECTORY);
		String fasta = line.getOptionValue(OPTION_IMPORT_FILE);
		
		exe(workspace, fasta);
	}

	public void exe(String workspace, String fasta) throws Exception {
		API api = new API(workspace);
		api.importFasta(fasta);
	}
}
