/*
 * Compares two samples in a VCF file and writes their differences, as a command-line plugin.
 * execute reads the input, output and token options. It parses the filter, delta and region
 * threshold, which default to 20.0, 20.0 and 0.001, and builds a PositionDistribution from the
 * region file. It requires exactly two -x samples before handing everything to
 * VCF2VariantMatrixCommand.getDifferences.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class FindVCFDifferencesCommand implements CommandPlugin {

	/**
	 * This converter instance does the actual comparison for the command.
	 */
	VCF2VariantMatrixCommand vcf2matrix = new VCF2VariantMatrixCommand();
	private static final String DP = "DP";

	private static final char OPTION_SAMPLES = 'x';
	private static final char OPTION_INPUT_FILE = 'i';
	private static final char OPTION_OUTPUT_FILE = 'o';
	private static final char OPTION_TOKEN = 't';
	private static final char OPTION_DELTA = 'd';
	private static final char OPTION_FILTER = 'f';
	private static final char OPTION_REGION_FILE = 'r';
	private static final char OPTION_REGION_THRESH = 's';

	private String operation;

	public FindVCFDifferencesCommand() {
		super();
	}

	public void init(Properties props) throws Exception {
		operation = props.getProperty("command.name");
	}

	/***
	 * @param line
	 *            The parsed arguments the user passed in
	 * @param options
	 *            The raw Options used to tell the command-line parser what to
	 *            look for.
	 */
	public void execute(CommandLine line, Options options) throws Exception {

		String input = line.getOptionValue(OPTION_INPUT_FILE);
		String output = line.getOptionValue(OPTION_OUTPUT_FILE);
		String token = line.getOptionValue(OPTION_TOKEN);
		System.err.println("Starting Calculation... ");

		// Double.parseDouble throws NumberFormatException on a non-numeric value, which stops the
		// command.
		Double filter = 20.0;
		if (line.getOptionValue(OPTION_FILTER) != null) {
			filter = Double.parseDouble(line.getOptionValue(OPTION_FILTER));
		}

		Double delta = 20.0;
		if (line.getOptionValue(OPTION_DELTA) != null) {
			delta = Double.parseDouble(line.getOptionValue(OPTION_DELTA));
		}

		Double regionThresh = 0.001;
		if (line.getOptionValue(OPTION_REGION_THRESH) != null) {
			regionThresh = Double.parseDouble(line.getOptionValue(OPTION_REGION_THRESH));
		}

		String regionFile = line.getOptionValue(OPTION_REGION_FILE);
		// Built even when -r is absent, in which case regionFile is null.
		PositionDistribution pdist = new PositionDistribution(regionFile, regionThresh);

		List<String> samples = new ArrayList<String>();

		if (line.hasOption(OPTION_SAMPLES)) {
			for (String value : line.getOptionValues(OPTION_SAMPLES)) {
				samples.add(value);
			}
		}

		// Any sample count other than two ends the JVM with status 255 instead of throwing.
		if (samples.size() != 2) {
			System.err.println("There must be exactly two samples! " + samples.size() + " where specified!");
			System.out.println("USE: -x SAMPLE1 -x SAMPLE2 to specify samples");
			System.exit(255);
		}

		vcf2matrix.getDifferences(new File(input), samples.get(0), samples.get(1), new File(output), filter, token, delta, pdist);
	}
}
