/*
 * Tests DifferenceMatrix, which reads a tab-separated matrix, keeps its samples in sorted order
 * and writes it back in that order. A cell gives one direction of a distance, while dist gives the
 * mean of both directions. Group joins samples by single linkage under a threshold, and the second
 * test checks where that threshold makes a pair join and where it does not.
 */
package edu.fenmeno.micro.cli.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading and writing difference matrices, and grouping their samples by single linkage.
 */
public class GroupingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void matrixReadAndWrite() throws Exception {
		File in = tmp.newFile("in.tsv");
		// The samples are listed as BB before AA and the matrix is not symmetric, to test both
		// sorting and direction.
		Files.write(in.toPath(), "\tBB\tAA\nBB\t0\t1.5\nAA\t2.5\t0\n".getBytes());
		DifferenceMatrix m = new DifferenceMatrix(in);
		// getSamples comes back sorted, whatever the file's column order.
		assertEquals(Arrays.asList("AA", "BB"), m.getSamples());
		assertEquals(1.5, m.getCell("BB", "AA"), 0.0);
		// The mean of the two directions: (1.5 + 2.5) / 2 = 2.0.
		assertEquals(2.0, m.dist("AA", "BB"), 0.0);
		File out = tmp.newFile("out.tsv");
		m.printMatrix(out.getPath());
		// Written in sorted order, so the AA row holds the 2.5 that was read from the AA row of
		// the input.
		assertEquals("\tAA\tBB\nAA\t0\t2.5\nBB\t1.5\t0\n", new String(Files.readAllBytes(out.toPath())));
		// deleting a sample that is not the last drops its row too
		m.deleteColumn("AA");
		assertEquals(0.0, m.getCell("BB", "BB"), 0.0);
	}

	@Test
	public void singleLinkage() throws Exception {
		// A-C and B-D are close and joined through C-D; E is far from all
		DifferenceMatrix m = new DifferenceMatrix(new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E")));
		m.set("A", "C", 1.0);
		m.set("C", "A", 1.0);
		m.set("B", "D", 1.0);
		m.set("D", "B", 1.0);
		m.set("C", "D", 2.0);
		m.set("D", "C", 2.0);
		for (String s1 : m.getSamples()) {
			for (String s2 : m.getSamples()) {
				// Sets every pair not set above to 50, so only the three listed pairs are close.
				if (!s1.equals(s2) && m.getCell(s1, s2) == 0.0) {
					m.set(s1, s2, 50.0);
				}
			}
		}
		Group linked = new Group(2.0, m);
		// The C-D distance equals the threshold of 2.0 and still joins, which gives {A, B, C, D}
		// and {E}; the threshold is inclusive.
		assertEquals(2, linked.grouping.size());
		assertEquals(linked.whatGroup("A"), linked.whatGroup("B"));
		assertNotEquals(linked.whatGroup("A"), linked.whatGroup("E"));

		Group apart = new Group(1.5, m);
		// At 1.5, C-D no longer joins, which leaves {A, C}, {B, D} and {E}.
		assertEquals(3, apart.grouping.size());
		assertEquals(apart.whatGroup("A"), apart.whatGroup("C"));
		assertNotEquals(apart.whatGroup("A"), apart.whatGroup("B"));
	}
}
