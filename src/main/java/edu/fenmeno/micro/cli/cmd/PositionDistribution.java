/*
 * Reads a tab-separated distribution file in which each line places a position inside a named
 * locus with its start and end, and answers whether a position should be masked. Parsing fills
 * four maps. counts gives how many lines named each position, and regions maps a position to its
 * locus. loci maps a locus to its positions, and intervals keeps the locus span. positionMasked
 * divides the locus's summed counts by the span length and masks the position when the threshold
 * exceeds that density.
 */
package edu.fenmeno.micro.cli.cmd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PositionDistribution {
    private HashMap<Integer, Integer> counts;
    private HashMap<String, Set<Integer>> loci;
    private HashMap<Integer, String> regions;
    private HashMap<String, Interval> intervals;

    /**
     * With the default Double.MAX_VALUE, any position that lies in a locus is masked, since a
     * density built from int counts over a span of at least one is always smaller.
     */
    private Double threshold = Double.MAX_VALUE;

    public PositionDistribution() {
        init();
    }

    public PositionDistribution(String distributionFile, Double threshold) throws IOException {
        init();
        this.threshold = threshold;
        // Paths of length 0 or 1 leave the maps empty, so every position then reports unmasked.
        if (distributionFile != null && distributionFile.length() > 1) {
            parseDistribtuionFile(distributionFile);
        }
    }

    private void init() {
        this.counts = new HashMap<Integer, Integer>();
        this.loci = new HashMap<String, Set<Integer>>();
        this.intervals  = new HashMap<String, Interval>();
        this.regions = new HashMap<Integer, String>();
    }

    /**
     * Is a position able to be masked based on a global threshold.
     */
    public boolean positionMasked(int position) {
        return positionMasked(position, this.threshold);
    }

    /**
     * Is a position able to be masked based on a local threshold.
     */
    public boolean positionMasked(int position, double threshold) {
        // regions and loci are filled together during parsing, so a locus found here is always a
        // key of both loci and intervals.
        String locus = this.regions.get(position);
        if (locus == null) {
            return false; // If position isn't in region, can't be removed.
        }
        int snpCount = countRegion(locus);
        Interval interval = this.intervals.get(locus);
        // Example: a locus spanning 101 to 200 has length 100; if position 150 was listed 3 times
        // and 160 twice, the score is 5/100 = 0.05, which a threshold of 0.1 masks and 0.05 does
        // not.
        double positionScore = (1.0*snpCount) / interval.len();
        if (threshold > positionScore) {
            return true;
        }
        return false;
    }


    /**
     * Sums counts over the locus's positions; the locus must be a key of loci, as it is when taken
     * from regions.
     */
    public int countRegion(String locus) {
        int total = 0;
        Set<Integer> positionsInRegion = this.loci.get(locus); // Returns Positions that are in a loci
        for (int position: positionsInRegion) {
            int count = counts.get(position);
            total += count;
        }
        return total;
    }

    /**
     * This function is very dependent on the distribution file schema.
     */
    public HashMap<Integer, Integer> parseDistribtuionFile(String filepath) throws IOException {

        // Clearing the maps first makes each call replace, not add to, earlier data.
        init();
        BufferedReader br = new BufferedReader(new FileReader(filepath));
        String line;
        int i  = 0;
        while ((line = br.readLine()) != null) {
            String[] tokens = line.split("\t");
            try {
                String chrom = tokens[0];
                Integer pos = Integer.parseInt(tokens[1]);
                Integer locusMin = Integer.parseInt(tokens[2]);
                Integer locusMax = Integer.parseInt(tokens[3]);
                String locus = tokens[4];

                Integer cnt = counts.get(pos);
                if (cnt == null) {
                    counts.put(pos, 1);
                    i++;
                } else {
                    counts.put(pos, cnt + 1);
                    i++;
                }
                // A position listed under several loci keeps only the last locus read.
                regions.put(pos, locus); // Here we say this position is in Locus

                if (loci.containsKey(locus)) {
                    Set<Integer> positions = loci.get(locus);
                    positions.add(pos);
                    loci.put(locus, positions); // Here we say this region has position
                } else {
                    Set<Integer> positions = new HashSet<Integer>();
                    positions.add(pos);
                    loci.put(locus, positions);
                }

                // The span comes from the first line naming a locus; later lines with other bounds
                // for it are not used.
                if (!intervals.containsKey(locus)) {
                    Interval currentInterval = new Interval(chrom, locusMin, locusMax);
                    intervals.put(locus, currentInterval);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                // Lines whose numeric columns do not parse, such as a header, and lines with fewer
                // than five columns, such as a blank line, are skipped.
                continue;
            }
        }
        br.close();
        return counts;
    }


    public int defineRegions() {
        // Counts distinct position sets, so loci holding exactly the same positions count once:
        // {5,6}, {5,6} and {9} give 2.
        HashSet uniqLoci = new HashSet<Set<Integer>>(this.loci.values());
        return uniqLoci.size();
    }


    private class Interval {
        String chrom = "1";
        int minBP = 0;
        int maxBP = 0;

        public Interval(String chrom, int min, int max) {
            this.chrom = chrom;
            // Reversed bounds are swapped so that len stays at least one.
            if (min > max) {
                int temp = min;
                min = max;
                max = temp;
            }
            this.minBP = min;
            this.maxBP = max;
        }

        /**
         * Uses only its arguments, not this; bounds are inclusive, so [10,20] and [20,30] overlap.
         */
        public boolean overlaps(Interval a, Interval b) {
            if (!a.chrom.equals(b.chrom)) {
                return false;
            }
            if (a.maxBP >= b.minBP && b.maxBP >= a.minBP) {
                return true;
            }
            return false;
        }

        public int len() {
            // Inclusive length: 101 to 200 gives 100.
            return maxBP - minBP + 1;
        }
    }


    /**
     * Getters and setters hand over the live maps, so changes made through them affect
     * positionMasked directly.
     */
    public HashMap<Integer, Integer> getCounts() {
        return counts;
    }

    public void setCounts(HashMap<Integer, Integer> counts) {
        this.counts = counts;
    }

    public HashMap<String, Set<Integer>> getLoci() {
        return loci;
    }

    public void setLoci(HashMap<String, Set<Integer>> loci) {
        this.loci = loci;
    }

    public HashMap<String, Interval> getIntervals() {
        return intervals;
    }

    public void setIntervals(HashMap<String, Interval> intervals) {
        this.intervals = intervals;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    public HashMap<Integer, String> getRegions() {
        return regions;
    }

    public void setRegions(HashMap<Integer, String> regions) {
        this.regions = regions;
    }
}
