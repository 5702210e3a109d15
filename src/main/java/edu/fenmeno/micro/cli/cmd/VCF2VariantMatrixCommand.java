/*
 * Counts, for every pair of samples in a multi-sample VCF file, the records where the two samples
 * differ, and can also list the differing records for one named pair. execute reads the input
 * path, depth token, depth threshold, delta and region settings from the command line, loads a
 * PositionDistribution for masking and hands them to VCF2Matrix. VCF2Matrix reads the file line by
 * line. The single-# header builds the sample-to-column map and the matrix, and each data record
 * goes to incrementAllSamples, which runs samplesDifferent on every ordered sample pair and
 * increments that cell. getDifferences applies the same test to one pair and writes each matching
 * record to a file.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class VCF2VariantMatrixCommand implements CommandPlugin {
	private static final String DP = "DP";
	private static final char OPTION_INPUT_FILE = 'i';
	private static final char OPTION_OUTPUT_FILE = 'o';
	private static final char OPTION_TOKEN = 't';
	private static final char OPTION_DELTA = 'd';
	private static final char OPTION_FILTER = 'f';
	private static final char OPTION_REGION_FILE = 'r';
	private static final char OPTION_REGION_THRESH = 's';


	private String operation;

	public void init(Properties props) throws Exception {
		operation = props.getProperty("command.name");
	}

	public void execute(CommandLine line, Options opts) throws Exception {

		String input = line.getOptionValue(OPTION_INPUT_FILE);
		String output = line.getOptionValue(OPTION_OUTPUT_FILE);
		String token = line.getOptionValue(OPTION_TOKEN);
		System.err.println("Starting Calculation... ");

		// Defaults apply when an option is absent: depth threshold 20, delta 20 and region
		// threshold .001. A non-numeric option value makes parseDouble throw
		// NumberFormatException.
		Double filter = 20.;
		if(line.getOptionValue(OPTION_FILTER) != null){
			filter = Double.parseDouble(line.getOptionValue(OPTION_FILTER));
		}
		Double delta = 20.;
		if(line.getOptionValue(OPTION_DELTA) != null){
			delta = Double.parseDouble(line.getOptionValue(OPTION_DELTA));
		}
		
		Double regionThresh = .001;
		if(line.getOptionValue(OPTION_REGION_THRESH) != null){
			regionThresh = Double.parseDouble(line.getOptionValue(OPTION_REGION_THRESH));
		}
		
		
		String regionFile = line.getOptionValue(OPTION_REGION_FILE);

		PositionDistribution pdist = new PositionDistribution(regionFile,regionThresh);
		
		DifferenceMatrix matrix = VCF2Matrix(input, filter, token, delta, pdist);
		matrix.printMatrix(output);
	}

	public static void main(String args[]) throws Exception {
		String regionFile = "src/test/resources/positions.txt";
		Double regionThresh = .001;
		String token = "DP";
		double filter = 15.;
		double delta = 20.;
		
		System.out.println("Starting...");
		VCF2VariantMatrixCommand vcf2matrix = new VCF2VariantMatrixCommand();
		System.out.println("Loading Distribution File...");
		PositionDistribution pdist = new PositionDistribution(regionFile,regionThresh);
		System.out.println("Calculating Matrix...");
		DifferenceMatrix matrix = vcf2matrix.VCF2Matrix("/data/MDH250/MultiSample.vcf",filter,token,delta,pdist);
		System.out.println("Done!");
		matrix.printMatrix("/dev/stdout");
	}

	/**
	 * Handles one data record. It finds the GT and threshold-token positions in the FORMAT column,
	 * then adds one to the matrix cell of every ordered sample pair that samplesDifferent reports
	 * as differing.
	 */
	public DifferenceMatrix incrementAllSamples(Map<String, Integer> samples, String[] vcfcolumns, DifferenceMatrix matrix, Double threshold, String thresholdToken, Double delta, boolean masked) throws Exception {
		HashMap<String, Integer> fastLookup = new HashMap<String, Integer>();
		int sampleIndex1 = -1;
		int sampleIndex2 = -1;


		// sampleColMap gives file columns, but matrix cells are addressed by each sample's
		// position in matrix.getSamples(), so this map converts names to that order.
		List<String> orderedSamples = matrix.getSamples();
		int i = 0;
		for (String sample : orderedSamples) {
			fastLookup.put(sample, i);
			i++;
		}

		// Column 8 of a VCF data line is FORMAT, for example GT:DP:GQ. Token names are matched
		// exactly here, while getFieldIndex ignores case.
		String[] formatTokens = vcfcolumns[8].split(":");
		int gtindex = -1;
		int findex = -1;

		i = 0;
		for (String token : formatTokens) {
			if (token.equals("GT")) {
				gtindex = i;
			}
			if(token.equals(thresholdToken)){
				findex = i;
			}
			i++;
		}
		// Integer.MAX_VALUE marks a missing depth token, and samplesDifferent then skips the depth
		// checks. Because of this, findex is never negative below, so only a missing GT field
		// reaches the exception.
		if(findex == -1){
			findex = Integer.MAX_VALUE;
		}
		if (findex >= 0 && gtindex >= 0) {
			// Both orders of a pair are visited, so a differing pair increments (a,b) and (b,a). A
			// sample paired with itself never differs because its two genotypes are equal.
			for (String sample1 : samples.keySet()) {
				for (String sample2 : samples.keySet()) {
					// Stored indices are one-based, so subtracting one gives the array index. For
					// example, the first sample in column 9 is stored as 10 and read back from
					// vcfcolumns[9].
					sampleIndex1 = samples.get(sample1) - 1;
					sampleIndex2 = samples.get(sample2) - 1;
					String sampledata1 = vcfcolumns[sampleIndex1];
					String sampledata2 = vcfcolumns[sampleIndex2];

					if (samplesDifferent(gtindex, sampledata1, sampledata2, findex, threshold, delta, masked)) {
						matrix.inc(fastLookup.get(sample1), fastLookup.get(sample2));
					}

				}
			}
			return matrix;
		} else {
			StringBuilder out = new StringBuilder();
			out.append("Improperly formatted index or format token! gtindex:" + gtindex + " findex:" + findex + " This is the VCF line that failed: ");
			for(String next : vcfcolumns){
				out.append(next);
				out.append("\t");
			}
			throw new Exception(out.toString());
		}
	}

	int count = 0;

	/**
	 * A pair differs only when, after depth filtering, exactly one sample carries a non-reference
	 * allele. If depth was read, one depth must also exceed the threshold by at least delta while
	 * the other is at or below the threshold.
	 */
	public boolean samplesDifferent(int gtFieldIndex, String sampledata1, String sampledata2, int DPcolumn, Double threshold, Double delta, boolean positionMasked) {
		if(positionMasked){
			return false;
		}
		
		boolean gt1 = isGenotypePositive(gtFieldIndex, sampledata1);
		boolean gt2 = isGenotypePositive(gtFieldIndex, sampledata2);
		
		
		//if at least one half is positive, we care. Otherwise we don't.
		Double dp1 = Double.MAX_VALUE;
		Double dp2 = Double.MAX_VALUE;
		if(DPcolumn < Integer.MAX_VALUE){
			dp1 = fieldAtValue(DPcolumn,sampledata1);
			dp2 = fieldAtValue(DPcolumn,sampledata2);
		}
		// A depth at or below the threshold makes the genotype count as non-positive. A depth
		// field past the end of the sample string reads as -1 and is also treated this way.
		if(dp1 <= threshold){
			gt1 = false;
		}
		if(dp2 <= threshold){
			gt2 = false;
		}
		
		if ( (gt1 && !gt2 ) || (!gt1 && gt2)  ) {
			//special check to see if we even need to do the costly DP analysis!
			 if(dp1 == Double.MAX_VALUE || dp2 == Double.MAX_VALUE){
				return true;
			}
			
			// With threshold 20 and delta 20, depths 45 and 10 pass, because 45 >= 40, 10 <= 20
			// and |45-10| = 35 > 20. Depths 30 and 10 fail because 30 < 40.
			if (dp1 >= threshold+delta &&  dp2 <= threshold) {
				return thresh(dp1, dp2,delta);
			}
			if (dp2 >= threshold+delta &&  dp1 <= threshold) {
				return thresh(dp2, dp1,delta);
			}
		}
		return false;
	}

	private boolean thresh(Double dp1, Double dp2, Double delta) {
		// A gap of exactly delta does not count. For example, depths 40 and 20 with delta 20 give
		// false.
		if (Math.abs(dp1 - dp2) <= delta) {
			return false;
		}
		return true;
	}

	String line = "";

	/**
	 * The bread and butter of the program, builds a matrix from a VCF File
	 * 
	 * @param vcffilepath Path to VCF formatted file
	 * @return n x n Matrix
	 */
	
	
	public DifferenceMatrix VCF2Matrix(String vcffilepath,Double threshold, String thresholdToken, Double delta, PositionDistribution pdist) throws Exception {
		File vcffile = new File(vcffilepath);
		DifferenceMatrix matrix = null;
		boolean masked = false;

		Map<String, Integer> sampleColMap = null;

		BufferedReader br = new BufferedReader(new FileReader(vcffilepath));
		try {
			while ((line = br.readLine()) != null) {
				String cols[] = line.split("\t");
				// The single-# header must come before any data line, because matrix and
				// sampleColMap stay null until it is read.
				if (line.length() > 0 && (line.charAt(0) == '#')) {
					if (line.startsWith("##")) {
						continue;
					} else {
						sampleColMap = processColumnHeader(cols);
						matrix = new DifferenceMatrix(sampleColMap);
						continue;
					}
				} else {
					
					// Column 1 is the record position. samplesDifferent returns false for masked
					// positions, so they never add to the matrix.
					if(pdist.positionMasked(Integer.parseInt(cols[1]))){
						masked = true;
					}else{
						masked = false;
					}
					
					
					matrix = incrementAllSamples(sampleColMap, cols, matrix,threshold,thresholdToken,delta,masked);

				}

			}
		} finally {
			br.close();
		}
		return matrix;
	}

	/**
	 * This method takes the raw strings of an VCF file header "cols" and
	 * returns a map that relates a sample name to its 1 based column index
	 * 
	 * <br>
	 * NOTE: This map does NOT start at zero for the actual sample data columns!
	 */
	public Map<String, Integer> processColumnHeader(String[] cols) {
		// If a sample name appears twice in the header, the later column replaces the earlier one.
		Map<String, Integer> sampleColMap = new HashMap<String, Integer>();
		for (int i = 9; i < cols.length; i++) {
			String name = cols[i];
			// Column 9, the first sample column, is stored as 10. Callers subtract one before
			// indexing the split line.
			int oneBasedIndex = i + 1;
			sampleColMap.put(name, oneBasedIndex);
		}
		return sampleColMap;
	}

	/**
	 * Given a particular field i.e. GT, or PL, return the index
	 * 
	 * 
	 * @param field
	 *            The field type to retrieve the index for.
	 * @param formatCol
	 *            Example GT:PS:DA:....
	 * @return the index of the field, or -1 if it is not present
	 */
	public int getFieldIndex(String field, String formatCol) {
		String[] fields = formatCol.split(":");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(field)) {
				return i;
			}
		}
		return -1;
	}

	public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
		private final int maxSize;

		public MaxSizeHashMap(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > maxSize;
		}
	}

	private final int MAXHASHSIZE = 5000;

	private MaxSizeHashMap<String, Double> cache = new MaxSizeHashMap<String, Double>(MAXHASHSIZE);

	/**
	 * Returns the numeric value of the FORMAT field at fieldIndex, or -1 when the sample string
	 * has fewer fields. A non-numeric value such as "." makes the Double constructor throw
	 * NumberFormatException.
	 */
	public Double fieldAtValue(int fieldIndex, String sample1Col) {
		String key = fieldIndex + sample1Col;
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		Double value = -1.;
		String[] fields1 = sample1Col.split(":");
		if (fieldIndex < fields1.length) {
			value = new Double(fields1[fieldIndex]);
		}
		return value;
	}

	/**
	 * Returns true if any allele of the GT field is neither "." nor "0".
	 */
	public boolean isGenotypePositive(int gtFieldIndex, String sampleCol) {
		if (sampleCol.equals(".")) {
			return false;
		}
		String[] fields = sampleCol.split(":");
		String gtField = fields[gtFieldIndex];
		// Splits on both phased "|" and unphased "/" separators. For example, "0/1" and "1|0" are
		// positive, while "./." and "0|0" are not.
		String vals[] = gtField.split("(\\|)|(/)");
		for (String val : vals) {
			if (val.equals(".") || val.equals("0")) {
				continue;
			} else {
				return true;
			}

		}
		return false;
	}

	/**
	 * Given two samples within a VCF file, list the SNPs that are different between
	 * the two samples
	 */
	public void getDifferences(File vcf, String sample1, String sample2, File diffFile, Double threshold, String thresholdToken, Double delta,PositionDistribution pdist) throws IOException {
		// Uses the same masking and depth rules as VCF2Matrix, but for one named pair, and writes
		// each differing record unchanged to diffFile.
		boolean masked = false;

		int FORMAT_INDEX = 8;
		int sampleIndex1 = -1;
		int sampleIndex2 = -1;
		int s1_GenotypePosCount = 0;
		int s2_GenotypePosCount = 0;

		int diff_count = 0;

		String line;

		BufferedReader br = new BufferedReader(new FileReader(vcf));
		PrintWriter pw = new PrintWriter(new FileWriter(diffFile));
		try {
			while ((line = br.readLine()) != null) {
				String cols[] = line.split("\t");
				if (line.length() > 0 && line.charAt(0) == '#') {
					if (line.startsWith("##")) {
						continue;
					} else {
						Map<String, Integer> sampleColMap = processColumnHeader(cols);
						// A sample name missing from the header makes get return null, and
						// unboxing it throws NullPointerException.
						sampleIndex1 = sampleColMap.get(sample1) - 1;
						sampleIndex2 = sampleColMap.get(sample2) - 1;
					}
				} else {
					int gtFieldIndex = getFieldIndex("GT", cols[FORMAT_INDEX]);
					int tokenIndex = getFieldIndex(thresholdToken,cols[FORMAT_INDEX]);
					// a missing threshold token means the DP analysis is skipped
					if(tokenIndex == -1){
						tokenIndex = Integer.MAX_VALUE;
					}
					
					if(pdist.positionMasked(Integer.parseInt(cols[1]))){
						masked = true;
					}else{
						masked = false;
					}
					
					if (samplesDifferent(gtFieldIndex, cols[sampleIndex1], cols[sampleIndex2],tokenIndex,threshold,delta,masked)) {
						diff_count++;
						pw.println(line);
					}
					// The positive-genotype counts ignore both depth and masking, so they can
					// include records that the difference test rejected.
					boolean gt1 = isGenotypePositive(gtFieldIndex, cols[sampleIndex1]);
					boolean gt2 = isGenotypePositive(gtFieldIndex, cols[sampleIndex2]);

					if (gt1) {
						s1_GenotypePosCount++;
					}

					if (gt2) {
						s2_GenotypePosCount++;
					}

				}

			}
		} finally {
			br.close();
			pw.close();
		}
		// The summary goes to standard output only after both files have been closed.
		System.out.println(String.format("%s positive genotypes for %s", s1_GenotypePosCount, sample1));
		System.out.println(String.format("%s positive genotypes for %s", s2_GenotypePosCount, sample2));
		System.out.println(String.format("%s different variants between %s and %s written to %s.", diff_count, sample1, sample2, diffFile.getAbsolutePath()));
	}
}
