/*
 * Tests each command through CommandLineApp, the way a user would run it. Input files are written
 * into a per-test JUnit temporary folder, and the output files are read back as text and compared
 * exactly. Runs that should fail go through run and check for status 1, because main would end the
 * JVM.
 */
package edu.fenmeno.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.micro.cli.cmd.ANIJSON2MatrixCommand;
import edu.fenmeno.micro.cli.cmd.edu.mayo.micro.cli.util.GFFFiller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, each run through CommandLineApp as a user runs it.
 */
public class CommandLineAppTest {

	/**
	 * JUnit creates a new temporary folder for each test and deletes it afterwards, so tests share
	 * no files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three samples at three sites, where each sample's FORMAT value is GT:DP, so the depth is its
	 * second token.
	 */
	private static final String VCF = "##fileformat=VCFv4.1\n"
			+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\n"
			+ "chr1\t100\t.\tA\tG\t50\tPASS\t.\tGT:DP\t1/1:50\t0/0:5\t1/1:60\n"
			+ "chr1\t200\t.\tC\tT\t50\tPASS\t.\tGT:DP\t0/0:5\t1/1:50\t1/1:60\n"
			+ "chr1\t300\t.\tG\tA\t50\tPASS\t.\tGT:DP\t1/1:50\t1/1:45\t0/0:3\n";

	/**
	 * Makes the parent folders so that names such as "aln/gene1.afa" work, and returns the path to
	 * pass on the command line.
	 */
	private String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Only names a path inside the temporary folder and creates nothing, so it can name outputs
	 * and missing inputs.
	 */
	private String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void unknownCommandsAndBadOptionsFail() throws Exception {
		// No command at all prints the usage text and returns 1.
		assertEquals(1, CommandLineApp.run(new String[] {}));
		assertEquals(1, CommandLineApp.run(new String[] { "nosuch" }));
		assertEquals(1, CommandLineApp.run(new String[] { "matrix2groups", "-i", "x" }));
		// The unknown option -z fails option parsing, even though the other options are valid.
		assertEquals(1, CommandLineApp.run(new String[] { "vcf2variant_matrix", "-i", "x", "-o", "y", "-z" }));
	}

	@Test
	public void vcf2VariantMatrix() throws Exception {
		CommandLineApp.main(new String[] { "vcf2variant_matrix", "-i", write("v.vcf", VCF), "-o", out("m.tsv"), "-t", "DP" });
		// Traced by genotype: S1 and S2 differ at 100 and 200, S1 and S3 at 200 and 300, and S2
		// and S3 at 100 and 300, so every pair has 2.
		assertEquals("\tS1\tS2\tS3\nS1\t0\t2\t2\nS2\t2\t0\t2\nS3\t2\t2\t0\n", read(out("m.tsv")));
	}

	@Test
	public void findVCFDifferencesWithMaskedRegion() throws Exception {
		// position 100 lies in geneA, which a threshold of 0.2 masks
		CommandLineApp.main(new String[] { "find_vcf_differences", "-i", write("v.vcf", VCF), "-o", out("d.vcf"), "-t", "DP", "-x", "S1", "-x", "S2", "-r", "src/test/resources/positions.txt", "-s", "0.2" });
		// Index 3 of the split text is the site at 200; the 100 site is masked, and S1 and S2
		// share 1/1 at 300.
		assertEquals(VCF.split("\n")[3] + "\n", read(out("d.vcf")));
	}

	@Test
	public void matrix2GroupsKeepsOneNumberPerGroup() throws Exception {
		String matrix = write("m.tsv", "\tAA\tBB\tCC\tDD\nAA\t0\t50\t50\t1\nBB\t50\t0\t50\t50\nCC\t50\t50\t0\t50\nDD\t1\t50\t50\t0\n");
		// AA and DD are 1 apart and every other pair is 50 apart, so the threshold of 5 joins only
		// AA and DD.
		CommandLineApp.main(new String[] { "matrix2groups", "-i", matrix, "-o", out("g.tsv"), "-r", write("refs", "CC\n"), "-t", "5", "-s", "500" });
		HashMap<String, String> group = new HashMap<String, String>();
		for (String line : Files.readAllLines(new File(out("g.tsv")).toPath())) {
			String[] c = line.split("\t");
			group.put(c[0], c[1]);
			if (!c[0].equals("SampleID")) {
				assertEquals("CC\t50.0", c[2] + "\t" + c[3]);
			}
		}
		assertEquals(group.get("AA"), group.get("DD"));
		assertNotEquals(group.get("AA"), group.get("BB"));
		assertEquals(4, group.size());
	}

	@Test
	public void concatAlignments() throws Exception {
		write("aln/gene1.afa", ">s1\nAC-GT\n>s2\nACCGT\n");
		write("aln/gene2.afa", ">s1\nTT-A\n>s2\n-TGA\n");
		String output = out("aln/combined.afa");
		CommandLineApp.main(new String[] { "concat_alignments", "-d", out("aln"), "-o", output });
		// Each sequence is gene1's row followed by gene2's row, for example "AC-GT" plus "TT-A".
		assertEquals(">s1\nAC-GTTT-A\n>s2\nACCGT-TGA\n", read(output));
		// the earlier output in the folder is not merged into itself
		CommandLineApp.main(new String[] { "concat_alignments", "-d", out("aln"), "-o", output, "-l", "-r" });
		// With -l and -r, gene1 keeps all its columns, since its first and last columns have no
		// gap, and gene2 loses its first column, where s2 has a gap: "TT-A"/"-TGA" becomes
		// "T-A"/"TGA".
		assertEquals(">s1\nAC-GTT-A\n>s2\nACCGTTGA\n", read(output));
	}

	@Test
	public void createBiorGeneSeqDB() throws Exception {
		// The second gene's sequence spans two lines, which are joined into "ATGCCCTAA"; the .faa
		// file is ignored.
		write("genes/g.ffn", ">ctg1_1 # 3 # 8 # 1 # ID=1_1;partial=00\nATGAAA\n>ctg1_2 # 20 # 28 # -1 # ID=1_2;partial=00\nATGCC\nCTAA\n");
		write("genes/g.faa", ">ctg1_1\nMK*\n");
		CommandLineApp.main(new String[] { "create_bior_gene_seq_db", "-d", out("genes"), "-o", out("db.bior") });
		List<String> lines = Files.readAllLines(new File(out("db.bior")).toPath());
		assertEquals(2, lines.size());
		assertEquals("ctg1\t20\t28\t{\"_landmark\":\"ctg1\",\"_minBP\":20,\"_maxBP\":28,\"_strand\":\"-\",\"gene\":\"ctg1_2\",\"file\":\"g.ffn\",\"sequence\":\"ATGCCCTAA\"}", lines.get(1));
		// The strand value "1" is written as "+".
		assertTrue(lines.get(0).contains("\"_strand\":\"+\""));
	}

	@Test
	public void createBlastPDatabase() throws Exception {
		write("genes/b.faa", ">b_1\nMB*\n");
		write("genes/a.faa", ">a_1\nMA*\n>a_2\nMAA*\n");
		write("genes/a.ffn", ">a_1 # 1 # 9 # 1 # ID=1_1\nATGGCATAA\n");
		CommandLineApp.main(new String[] { "create_blastp_database", "-d", out("genes"), "-o", out("protein/combined.fa") });
		// b.faa was written first, but the output follows name order, a before b, and the .ffn
		// file is left out.
		assertEquals(">a_1\nMA*\n>a_2\nMAA*\n>b_1\nMB*\n", read(out("protein/combined.fa")));
		assertEquals(1, CommandLineApp.run(new String[] { "create_blastp_database", "-d", out("nosuch"), "-o", out("x.fa") }));
	}

	@Test
	public void importFastaAndANI() throws Exception {
		// The fixed seed makes the random genome the same on every run.
		Random random = new Random(3);
		char[] bases = new char[6000];
		for (int i = 0; i < bases.length; i++) {
			bases[i] = "ACGT".charAt(random.nextInt(4));
		}
		String original = new String(bases);
		// Changes positions 0, 50, up to 5950: 120 of 6000 bases, or 2%, which is why the identity
		// is expected near 98.
		for (int i = 0; i < bases.length; i += 50) {
			// A becomes C and every other base becomes A, so each chosen position really changes.
			bases[i] = bases[i] == 'A' ? 'C' : 'A';
		}
		String ws = out("ws");
		// The genome is named after the file name without its extension, "orig" here and "two"
		// below.
		CommandLineApp.main(new String[] { "import_fasta", "-d", ws, "-i", write("orig.fasta", ">o\n" + original + "\n") });
		CommandLineApp.main(new String[] { "import_fasta", "-d", ws, "-i", write("two.fasta", ">t\n" + new String(bases) + "\n") });
		assertEquals(1, CommandLineApp.run(new String[] { "import_fasta", "-d", ws, "-i", out("nosuch.fa") }));
		// Only the blast method is accepted, so "tetra" returns 1.
		assertEquals(1, CommandLineApp.run(new String[] { "ani", "-d", ws, "-m", "tetra" }));

		CommandLineApp.main(new String[] { "ani", "-d", ws, "-m", "blast" });
		List<String> matrix = Files.readAllLines(new File(ws, "matrix/ANI_blast.tsv").toPath());
		assertEquals("\torig\ttwo", matrix.get(0));
		// The diagonal is 100.00, and a single substitution every 50 bases puts the identity
		// between 97 and 98.99.
		assertTrue(matrix.get(1).matches("orig\t100.00\t9[78]\\.\\d\\d"));

		// the log that ani wrote gives the same genomes and scores to ANIJSON2MatrixCommand
		ANIJSON2MatrixCommand cmd = new ANIJSON2MatrixCommand();
		HashMap stats = cmd.parse(ws + "/workspace.log");
		List<String> genomes = cmd.getGenomes();
		assertEquals(2, genomes.size());
		Double[][] scores = cmd.getMatrix(genomes, stats, "score");
		assertEquals(98.0, scores[0][1], 0.1);
		assertEquals(98.0, scores[1][0], 0.1);
		// Almost all of the 6000 bases align despite the substitutions.
		assertTrue(cmd.getMatrix(genomes, stats, "ALIGNED_BASES")[0][1] > 5900);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		cmd.printMatrix(genomes, scores, new PrintStream(printed));
		// The printed matrix has 0.0 on its diagonal, unlike the 100.00 in the ani output.
		assertTrue(printed.toString().startsWith("\t" + genomes.get(0) + "\t" + genomes.get(1) + "\n" + genomes.get(0) + "\t0.0\t"));
	}

	@Test
	public void gffFiller() throws Exception {
		// key=value attributes are kept; an adjacent feature gets no gap; a new sequence starts at 1
		new GFFFiller(write("a.gff", "##gff-version 3\nc1\tsrc\tgene\t100\t200\t.\t-\t0\tID=g1;Name=a\nc1\tsrc\tgene\t250\t300\t.\t+\t0\tg2\n"
				+ "c1\tsrc\tgene\t301\t400\t.\t+\t0\tg3\nc2\tsrc\tgene\t50\t80\t.\t+\t0\tg4\n"));
		// GFFFiller is expected to write its result to this fixed path, not to the temporary
		// folder.
		String[] lines = read("/tmp/foo.gff").split("\n");
		assertArrayEquals(new String[] { "c1\tsrc\tgene\t1\t99\t.\t+\t0\tID=g1i;", "c1\tsrc\tgene\t100\t200\t.\t-\t0\tID=g1;Name=a",
				"c1\tsrc\tgene\t201\t249\t.\t+\t0\tID=g2i;", "c1\tsrc\tgene\t250\t300\t.\t+\t0\tID=g2;", "c1\tsrc\tgene\t301\t400\t.\t+\t0\tID=g3;",
				"c2\tsrc\tgene\t1\t49\t.\t+\t0\tID=g4i;", "c2\tsrc\tgene\t50\t80\t.\t+\t0\tID=g4;" }, lines);
	}
}
