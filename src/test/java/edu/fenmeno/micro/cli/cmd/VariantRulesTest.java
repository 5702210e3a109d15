package edu.fenmeno.micro.cli.cmd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that decide which VCF lines count as differences.
 */
public class VariantRulesTest {

	private VCF2VariantMatrixCommand cmd = new VCF2VariantMatrixCommand();

	private boolean differ(String s1, String s2, int dpColumn, boolean masked) {
		return cmd.samplesDifferent(0, s1, s2, dpColumn, 20.0, 20.0, masked);
	}

	@Test
	public void samplesDifferent() {
		assertTrue(differ("1/1:45", "0/0:10", 1, false));
		assertTrue(differ("0|0:10", "0|1:45", 1, false));
		// depth filter: a positive call at or below the threshold counts as negative
		assertFalse(differ("1/1:20", "0/0:5", 1, false));
		// delta: the positive depth must reach threshold + delta, the other stay at or below threshold
		assertFalse(differ("1/1:35", "0/0:10", 1, false));
		assertFalse(differ("1/1:45", "0/0:30", 1, false));
		assertFalse(differ("1/1:45", "1/1:45", 1, false));
		assertFalse(differ("1/1:45", ".", 1, true));
		// no depth token: the genotypes alone decide
		assertTrue(differ("1/1:3", "./.:3", Integer.MAX_VALUE, false));
		assertTrue(differ("1/1", ".", Integer.MAX_VALUE, false));
	}

	@Test
	public void positionMasked() throws Exception {
		// geneA: 6 counts over 100..149, score 0.12; geneB: 1 count over 300..1299, score 0.001;
		// the file's last line is blank
		PositionDistribution pdist = new PositionDistribution("src/test/resources/positions.txt", 0.05);
		assertTrue(pdist.positionMasked(500));
		assertFalse(pdist.positionMasked(110));
		assertFalse(pdist.positionMasked(250));
		assertTrue(pdist.positionMasked(100, 0.2));
		assertFalse(pdist.positionMasked(100, 0.12));
		assertFalse(pdist.positionMasked(500, 0.001));
		assertFalse(new PositionDistribution(null, 1.0).positionMasked(500));
	}
}
