/*
 * Runs one named command of a command-line tool whose commands are listed in the classpath
 * resource commands.properties. Each command NAME has a NAME.class key with the plug-in class, a
 * NAME.options option pattern and a NAME.help line. run finds the command from the first argument
 * and parses the remaining arguments against its options. It then creates the plug-in, calls init
 * and then execute, and turns every failure it catches into status 1.
 */
package edu.fenmeno.cli;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PatternOptionBuilder;

/**
 * Starts a command plug-in: java -jar micro-cli.jar COMMAND [options]. The commands, their
 * options and help lines are in commands.properties.
 */
public class CommandLineApp {

	/**
	 * Exits only on a non-zero status, so a successful run returns normally; this is why the tests
	 * call main for runs expected to succeed and run for runs expected to fail.
	 */
	public static void main(String[] args) throws Exception {
		int status = run(args);
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Returns the exit status: 0 when the command ran, 1 otherwise.
	 */
	public static int run(String[] args) throws Exception {
		Properties commands = new Properties();
		InputStream in = CommandLineApp.class.getResourceAsStream("/commands.properties");
		commands.load(in);
		in.close();

		// Only the NAME.class key decides whether a command exists, so a command without that key
		// shows the usage text.
		if (args.length == 0 || commands.getProperty(args[0] + ".class") == null) {
			System.err.println("usage: java -jar micro-cli.jar COMMAND [options]\n\nCommands:");
			// The TreeSet lists the commands alphabetically, for example "ani" before
			// "concat_alignments".
			for (String key : new TreeSet<String>(commands.stringPropertyNames())) {
				if (key.endsWith(".class")) {
					// Strips the suffix, so the key "ani.class" gives the command name "ani".
					String name = key.substring(0, key.length() - ".class".length());
					System.err.println("  " + name + "\t" + commands.getProperty(name + ".help"));
				}
			}
			return 1;
		}

		String name = args[0];
		String help = commands.getProperty(name + ".help");
		// Builds the command's Options from its pattern string, so a command's options are changed
		// in commands.properties rather than in code.
		Options opts = PatternOptionBuilder.parsePattern(commands.getProperty(name + ".options"));
		CommandLine line;
		try {
			// The command name itself is not parsed; with no further arguments an empty array is
			// parsed.
			line = new DefaultParser().parse(opts, Arrays.copyOfRange(args, 1, args.length));
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			new HelpFormatter().printHelp(name, help, opts, "", true);
			return 1;
		}

		// The plug-in class needs a public no-argument constructor and must implement
		// CommandPlugin; this line is outside the try below, so a failure here leaves run as an
		// exception rather than status 1.
		CommandPlugin plugin = (CommandPlugin) Class.forName(commands.getProperty(name + ".class")).getDeclaredConstructor().newInstance();
		Properties props = new Properties();
		// The only property the plug-in receives is its own command name.
		props.setProperty("command.name", name);
		try {
			plugin.init(props);
			plugin.execute(line, opts);
		} catch (Exception e) {
			System.err.println(name + " failed: " + e);
			return 1;
		}
		return 0;
	}
}
