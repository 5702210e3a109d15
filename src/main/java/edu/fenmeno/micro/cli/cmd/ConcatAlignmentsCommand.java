/*
 * Joins every .afa alignment in a directory into one combined alignment file. execute reads the
 * directory, the output path and the two chop flags and passes them to go. go loads each matching
 * file through load, which chops it if asked, then sorts the paths. It folds each later alignment
 * onto the first with mergePileups and writes the result as FASTA to the output path. The
 * alignment that sorts first serves as the accumulator, so that object is changed in place.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import micro.jsonizable.MultipleSequenceAlignment;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ConcatAlignmentsCommand implements CommandPlugin {

	private static final char OPTION_DIRECTORY = 'd';
	private static final char OPTION_OUTPUT = 'o';
	private static final char OPTION_LSHIFT = 'l';
	private static final char OPTION_RSHIFT = 'r';

	private String operation;

	public ConcatAlignmentsCommand() {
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
		boolean lshift = line.hasOption(OPTION_LSHIFT);
		boolean rshift = line.hasOption(OPTION_RSHIFT);
		go(dir, output,lshift,rshift);

	}

	private void go(String dir, String output, boolean lshift, boolean rshift) throws Exception {
		HashMap<String,MultipleSequenceAlignment> alignments = new HashMap<String,MultipleSequenceAlignment>();
		
		System.out.println("Processing files in: "+dir);
		
		// -- load all afa files in the directory
		File inpath = new File(dir);
		ArrayList<String> filenames = new ArrayList<String>();
		// dir must name an existing directory, because listFiles returns null otherwise and the
		// loop fails.
		for(File f : inpath.listFiles()){
			// Only the suffix of the canonical path is tested, so any name ending in "afa" counts.
			// A path that ends with the output value is skipped, so an earlier combined result
			// inside the directory is not merged into itself.
			if(f.getCanonicalPath().endsWith("afa")){
				if(!f.getCanonicalPath().endsWith(output)){
					String path = f.getCanonicalPath();
					filenames.add(path);
					System.out.println(path);
					MultipleSequenceAlignment msa = load(path,lshift,rshift);
					alignments.put(path, msa);
				}
			}
		}
		// With no input files the JVM exits with status 1 instead of throwing.
		if(filenames.size() < 1){
			System.err.println("There are no files to process!  Terminating");
			System.exit(1);
		}
		
		// -- start with alignment 1, and combine each additional afa in the dir
		MultipleSequenceAlignment combined = null;
		// Sorting by full path fixes the concatenation order. For example, a.afa, b.afa and c.afa
		// are joined as a, then b, then c.
		Collections.sort(filenames);
		String first = filenames.remove(0);
		combined = alignments.get(first);
		for(String file : filenames){
			MultipleSequenceAlignment next = alignments.get(file);
			ArrayList<String> tmp = combined.mergePileups(combined.getAlignment(), next.getAlignment());
			combined.setAlignment(tmp);
		}
		// -- write combined alignment to output file
		combined.writeFasta(output);
		System.out.println("Output written to: "+output);
		System.out.println("Program Complete.");
		
	}

	/**
	 * The left chop is always done before the right one.
	 */
	private MultipleSequenceAlignment load(String path,boolean lshift, boolean rshift) throws Exception{
		MultipleSequenceAlignment msa = new MultipleSequenceAlignment(path);
		if(lshift){
			ArrayList<String> chopped = msa.lchop(msa.getAlignment());
			msa.setAlignment(chopped);
		}
		if(rshift){
			ArrayList<String> chopped = msa.rchop(msa.getAlignment());
			msa.setAlignment(chopped);
		}
		return msa;
	}
	
	public static void main(String args[]){
		try {
			ConcatAlignmentsCommand makeit = new ConcatAlignmentsCommand();
			makeit.go("/data/variant_runs/mlst_masked/gene/geneMSA","/tmp/combined.afa",true,true);
		} catch (Exception e) {
			System.out.println("exception"+e.getMessage());
		}
		
	}

}
