package edu.fenmeno.cli;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A command that CommandLineApp creates, initializes with its properties and runs with the parsed
 * arguments.
 */
public interface CommandPlugin {

	void init(Properties props) throws Exception;

	void execute(CommandLine line, Options opts) throws Exception;
}
