/*
 * Command that reads a difference matrix and a list of reference samples, groups the samples with
 * Group using threshold t, and writes one tab-separated row per non-reference sample. execute
 * parses the options and loads the references from the file given with r. It then checks that each
 * reference is in the matrix, and calls buildOutputTable and saveTable in that order. Each row
 * gives the sample's group number, its nearest reference when that reference is closer than the s
 * threshold, and that distance.
 */
package edu.fenmeno.micro.cli.cmd;

import edu.fenmeno.cli.CommandPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Matrix2GroupsCommand implements CommandPlugin {

    private static final char OPTION_INPUT_FILE = 'i';
    private static final char OPTION_OUTPUT = 'o';
    private static final char OPTION_THRESHOLD = 't';
    private static final char OPTION_REFERENCE_THRESHOLD = 's';
    private static final char OPTION_REFERENCE_SAMPLE_FILE = 'r';

    private String operation;

    @Override
    public void init(Properties props) throws Exception {
        this.operation = props.getProperty("command.name");
    }

    @Override
    public void execute(CommandLine line, Options opts) throws Exception {

        String input = line.getOptionValue(OPTION_INPUT_FILE);
        List<String> referenceSamples = parseSamples(line.getOptionValue(OPTION_REFERENCE_SAMPLE_FILE));
        double threshold = 100.0;
        // Both thresholds go through parseDouble, so options t and s must be present and numeric
        // or execute throws before any file is read.
        threshold = Double.parseDouble(line.getOptionValue(OPTION_THRESHOLD));
        double referenceThreshold = 500.0;
        referenceThreshold = Double.parseDouble(line.getOptionValue(OPTION_REFERENCE_THRESHOLD));
        String outfile = line.getOptionValue(OPTION_OUTPUT);

        DifferenceMatrix matrix = parseMatrix(input);

        referencesOK(matrix, referenceSamples);

        HashMap<String, Table> outTable = buildOutputTable(matrix, referenceSamples, threshold, referenceThreshold);

        saveTable(outTable, new File(outfile));

    }

    /**
     * Verify reference sample list
     */
    private void referencesOK(DifferenceMatrix m, List<String> references) throws Exception {
        // Stops at the first reference not found and names it in the exception message, so no
        // output file is written.
        for (String s: references) {
            if (!m.getSamples().contains(s)){
                throw new Exception("The references you have provided are NOT all in the matrix! Failing now! IncorrectReference: "+s);
            }
        }
    }

    /**
     * One output row; distance2ref holds Double.MAX_VALUE when no reference is within range.
     */
    public class Table {
        public String sample = null;
        public Integer group = null;
        public String closestReference = null;
        public Double distance2ref = null;
    }

    public void saveTable(HashMap<String, Table> table, File outfile) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        out.write("SampleID\tGroup\tClosest_Reference\tDistance_from_sample2Closest_Reference\n");
        // Rows come out in HashMap key order, which does not follow the matrix sample order.
        for (String sample: table.keySet()) {
            Table next = table.get(sample);
            String token = "-";
            // MAX_VALUE marks an unassigned reference and is written as "-" rather than as a
            // number.
            if (next.distance2ref != Double.MAX_VALUE) {
                token = next.distance2ref.toString();
            }
            out.write(next.sample + "\t" + next.group + "\t" + next.closestReference + "\t" + token + "\n");
        }
        out.close();
    }

    public HashMap<String, Table> buildOutputTable(DifferenceMatrix m, List<String> referenceSamples, Double threshold, Double referenceThreshold) {
        // Grouping runs over every matrix sample, references included, so a reference can link two
        // samples into one group even though references get no rows of their own.
        Group g = new Group(threshold, m);
        LinkedHashSet<Integer> printableGroups = new LinkedHashSet<Integer>();
        HashMap<String, Table> table = new HashMap<String, Table>();
        List<String> samples = m.getSamples();
        for (String sample: samples) {
            if (!referenceSamples.contains(sample)) {
                Table next = new Table();
                next.sample = sample;
                Pair p = closest(sample, referenceSamples, m);
                next.distance2ref = p.distance;
                // Example with referenceThreshold 500: a nearest distance of 120 keeps the
                // reference name and 120, while 650 gives UNKNOWN and "-".
                if (p.distance < referenceThreshold) {
                    next.closestReference = p.reference;// note this is the reference with the closest distance
                } else {
                    next.closestReference = "UNKNOWN";
                    next.distance2ref = Double.MAX_VALUE;
                }
                // The group column is the 1-based position of the sample's Group index among the
                // groups seen so far, in first-seen order, so each group keeps one number.
                printableGroups.add(g.whatGroup(sample));
                next.group = getIndex(printableGroups, g.whatGroup(sample)) + 1;
                table.put(sample, next);
            }
        }
        return table;
    }


    /**
     * Linear scan returning the zero-based position of value in the set's iteration order, or -1
     * when absent.
     */
    public static int getIndex(Set<? extends Object> set, Object value) {
        int result = 0;
        for (Object entry:set) {
            if (entry.equals(value)) return result;
            result++;
        }
        return -1;
    }

    private class Pair {
        public String reference;
        public Double distance;
    }

    public Pair closest(String sample, List<String> samples, DifferenceMatrix matrix) {
        Pair closest = new Pair();
        String closestReference = null;
        Double minD = Double.MAX_VALUE;
        for (String reference: samples) {
            Double currentDistance = matrix.dist(sample, reference);
            // Distances of exactly 0.0 are skipped, and ties keep the earlier reference in list
            // order. With no references, or only zero distances, the result is Double.MAX_VALUE
            // with a null reference, which buildOutputTable reports as UNKNOWN for any finite
            // reference threshold.
            if (minD > currentDistance && currentDistance != 0.0) {
                minD = currentDistance;
                closestReference = reference;
            }
        }
        closest.distance = minD;
        closest.reference = closestReference;
        return closest;
    }

    public DifferenceMatrix parseMatrix(String matrixFile) throws IOException {
        return new DifferenceMatrix(new File(matrixFile));
    }

    public List<String> parseSamples(String sampleFile) throws IOException {
        ArrayList<String> samples = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(sampleFile));
        String line  = null;
        while ((line = br.readLine()) != null) {
            // Each line is trimmed and kept as one sample name, and blank lines become empty
            // names.
            String sample = line.trim();
            samples.add(sample);
        }
        br.close();
        return samples;
    }
}
