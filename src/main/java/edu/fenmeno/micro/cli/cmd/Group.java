/*
 * Clusters sample names into groups by single linkage. Two samples end up in the same group when
 * their matrix distance is at most the threshold, either directly or through a chain of such
 * pairs. buildGroups collects every qualifying ordered pair and first gives each sample with no
 * such pair a group of its own. It then feeds the pairs one by one to handlePair, which creates,
 * extends or merges groups through addSample and mergeGroups. The result is held in grouping, and
 * whatGroup turns a sample name into its index in that list.
 */
package edu.fenmeno.micro.cli.cmd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Group {

    public Group() {

    }

    /**
     * Groups built by the threshold constructor; the list stays empty when the no-argument
     * constructor is used.
     */
    public ArrayList<ArrayList<String>> grouping = new ArrayList<ArrayList<String>>();
    public Group(Double threshold, DifferenceMatrix m) {
        grouping =  buildGroups(m.getSamples(), m, threshold);
    }

    /**
     * Add sample to existing group
     */
    public ArrayList<ArrayList> addSample(int index, String sample, ArrayList groups) {
        // The group at index is changed in place, and the same outer list is returned.
        ArrayList<String> group = (ArrayList<String>)groups.get(index);
        group.add(sample);
        return groups;
    }

    /**
     * Merge two groups into a single new group appended at the end
     */
    public ArrayList<ArrayList> mergeGroups(int index1, int index2, ArrayList groups) {
        if (index1 > index2) {
            int temp = index1;
            index1 = index2;
            index2 = temp;
        }
        // A set is used so a sample present in both groups appears once in the result; its order
        // within the new group follows the set's iteration, not the input order.
        HashSet<String> merged = new HashSet<String>();
        merged.addAll((ArrayList<String>)groups.get(index1));
        merged.addAll((ArrayList<String>)groups.get(index2));
        System.out.println(groups.get(index1).toString());
        System.out.println(groups.get(index2).toString());
        groups.remove(index2);
        groups.remove(index1); // larger index removed first so the smaller one stays valid
        ArrayList<String> newGroup= new ArrayList<String>();
        newGroup.addAll(merged);
        // The merged group is appended at the end, so every group after index1 shifts down and
        // indices taken before a merge must not be reused after it.
        groups.add(newGroup);
        return groups;
    }

    /**
     * What group is a sample in
     */
    public int whatGroup(String sample) {
        return whatGroup(sample, this.grouping);
    }

    /**
     * What group is a sample in
     */
    public int whatGroup(String sample, ArrayList<ArrayList<String>> groups) {
        int idx = 0;
        for (List<String> group: groups) {
            if (group.contains(sample)) {
                return idx;
            }
            idx++;
        }
        return -1; // -1 is a token sentinel meaning sample was not found.
    }

    /**
     * Place a pair of samples into the groups, creating or merging groups as needed
     */
    public ArrayList handlePair(String s1, String s2, ArrayList groups) {
        // Example: with groups [[A,B],[C,D]], the pair (B,C) gives indices 0 and 1, which are
        // merged into one new group holding A, B, C and D.
        int idx1 = whatGroup(s1, groups);
        int idx2 = whatGroup(s2, groups);

        if (idx1 != -1 && idx2 == -1) {
            groups = addSample(idx1, s2, groups);
        } else if (idx1 == -1 && idx2 != -1){
            groups = addSample(idx2, s1, groups);
        } else if (idx1 == -1 && idx2 == -1) {
            ArrayList<String> newGroup = new ArrayList<String>();
            newGroup.add(s1);
            newGroup.add(s2);
            groups.add(newGroup);
        } else if (idx1 != -1 && idx2 != -1) {
            // Each qualifying pair is seen in both orders, so the second sight of a pair lands
            // here and changes nothing.
            if (idx1 == idx2) {
                // both samples are already in the same group
            } else {
                groups = mergeGroups(idx1, idx2, groups);
            }
        }
        return groups;
    }

    /**
     * One qualifying pair of samples and their distance, kept between the scan and the grouping
     * pass.
     */
    private class SamplePair {

        public SamplePair (String s1, String s2, Double d) {
            this.sample1 = s1;
            this.sample2 = s2;
            this.distance = d;
        }

        public String sample1 = null;
        public String sample2 = null;
        public Double distance = null;
    }



    public ArrayList<ArrayList<String>> buildGroups(List<String> samples, DifferenceMatrix matrix, Double threshold){
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        HashSet<String> coveredSamples = new HashSet<String>();
        ArrayList<SamplePair> groupPairs = new ArrayList<SamplePair>();

        // Every ordered pair is visited, so both (A,B) and (B,A) are stored when within the
        // threshold; the i != j test keeps a sample's distance to itself out.
        for (int i = 0; i < samples.size(); i++) {
            for (int j = 0; j < samples.size(); j++) {
                Double distance = matrix.dist(samples.get(i), samples.get(j));
                if (distance <= threshold && i != j) {
                    SamplePair pair = new SamplePair(samples.get(i), samples.get(j), distance);
                    coveredSamples.add(pair.sample1);
                    coveredSamples.add(pair.sample2);
                    groupPairs.add(pair);
                }
            }
        }

        // Add elements that are NOT covered
        for (String sample: samples) {
            // Singletons are added before any pair is handled, so they take the lowest group
            // indices.
            if (!coveredSamples.contains(sample)) {
                ArrayList<String> newGroup = new ArrayList<String>();
                newGroup.add(sample);
                groups.add(newGroup);
            }
        }

        // Example with threshold 5: A-B 3, B-C 4, A-C 9 give the pairs (A,B), (B,A), (B,C), (C,B);
        // (A,B) creates [A,B], (B,C) adds C, and the rest change nothing, so A and C share a group
        // though they are 9 apart.
        for (SamplePair pair: groupPairs) {
            groups = handlePair(pair.sample1, pair.sample2, groups);
        }
        return groups;

    }

}
