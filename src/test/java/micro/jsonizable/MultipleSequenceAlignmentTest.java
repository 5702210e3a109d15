/*
 * Checks that lchop and rchop cut columns with a gap off the ends of an alignment read from an
 * aligned FASTA file.
 */
package micro.jsonizable;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipleSequenceAlignmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chopsDropRaggedEnds() throws Exception {
		File afa = tmp.newFile("g.afa");
		// Each sequence spans two lines and is joined: s1 "--AC-T-" and s2 "-GACTT-".
		Files.write(afa.toPath(), ">s1\n--AC\n-T-\n>s2\n-GAC\nTT-\n".getBytes());
		MultipleSequenceAlignment msa = new MultipleSequenceAlignment(afa.getPath());
		ArrayList<String> left = msa.lchop(msa.getAlignment());
		assertEquals(Arrays.asList("AC-T-", "ACTT-"), left);
		assertEquals(Arrays.asList("AC-T", "ACTT"), msa.rchop(left));
		// Every column has a gap, so nothing is left.
		assertEquals(Arrays.asList("", ""), msa.lchop(new ArrayList<String>(Arrays.asList("-A", "A-"))));
	}
}
