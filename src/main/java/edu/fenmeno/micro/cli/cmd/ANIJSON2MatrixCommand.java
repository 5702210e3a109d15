/*
 * Turns a JSON-lines log of blastall runs into tab-separated, genome-by-genome matrices of
 * alignment statistics. parse reads the file through a cat/print pipeline and keeps only the lines
 * that contain "blastall". For each kept line it stores one Prop under a subject_target key and
 * adds both genome names to the genomes field. getMatrix then lays one chosen statistic out over a
 * list of genomes, and printMatrix writes that matrix with a header row. getGenomes is empty until
 * parse has run, and every call to parse appends its genomes to the field again.
 */
package edu.fenmeno.micro.cli.cmd;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.pipes.PrintPipe;
import edu.fenmeno.pipes.UNIX.CatPipe;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ANIJSON2MatrixCommand {

	private Gson gson = new Gson();
	/**
	 * Filled by parse from a HashSet, so the order follows that set's iteration order rather than
	 * file order or sorted order.
	 */
	private ArrayList<String> genomes = new ArrayList<String>();

	public static void main(String args[]) {

		ANIJSON2MatrixCommand cmd = new ANIJSON2MatrixCommand();

		String infile = "/data/strep_pyogenes/clean/workspace/workspace.log";
		String outfile = "/dev/stdout";

		// These will print extra statistics from the json file
		List<String> matrixTypes = Arrays.asList(new String[] { "score", "BASES_QUERY", "MISSMATCH_BASES", "ALIGNED_BASES", "BASES_SUBJECT", "GAP_OPENINGS" });

		HashMap<String, Prop> alignmentStatistics = cmd.parse(infile);
		List<String> genomes = cmd.getGenomes();

		// Every matrix is built from the same genomes list, so rows and columns line up across all
		// the printed statistics.
		for (String matrixType : matrixTypes) {
			System.out.println(matrixType + "\n");
			Double matrix[][] = cmd.getMatrix(genomes, alignmentStatistics, matrixType);
			cmd.printMatrix(genomes, matrix, System.out);
		}

	}

	public HashMap<String, Prop> parse(String infile) {

		HashMap<String, Prop> alignmentStatistics = new HashMap<String, Prop>();

		int blastlines = 0;
		HashSet<String> genomes = new HashSet<String>();

		// --Load file json lines
		Pipeline p = new Pipeline(new Pipe[] { new CatPipe(), new PrintPipe() });
		p.setStarts(Arrays.asList(new String[] { infile }));
		while (p.hasNext()) {
			String json = (String) p.next();

			// Lines without "blastall" are skipped. Each kept line is also echoed to standard out.
			if (json.contains("blastall")) {
				System.out.println(json);
				blastlines++;
				JsonElement jelement = new JsonParser().parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				// toString on a JsonElement gives its JSON text, so a string value keeps its
				// quotes. getGenomes splits that text on commas and takes tokens 2 and 3 as the
				// subject and target paths.
				String command = jobject.get("command").toString();
				GenomePair gp = getGenomes(command);
				genomes.add(gp.subjectGenome);
				genomes.add(gp.targetGenome);
				Prop prop = getProperties(jobject);
				// A later line for the same subject/target pair replaces the Prop stored for the
				// earlier one.
				alignmentStatistics.put(getCell(gp.subjectGenome, gp.targetGenome), prop);
			}
		}

		// Having no matching lines only prints a warning. The empty map is still returned and the
		// genome list stays unchanged.
		if (blastlines == 0) {
			System.err.println("The Data in the following file could not be parsed, no matrix produced! : " + infile);
		}

		for (String genome : genomes) {
			this.genomes.add(genome);
		}

		return alignmentStatistics;
	}

	public void printMatrix(List<String> genomes, Double[][] matrix, PrintStream out) {
		StringBuilder sb = new StringBuilder();
		// - index
		for (int i = 0; i < genomes.size(); i++) {
			sb.append("\t");
			// A trailing ".fa" is removed only for display; lookup keys keep the name as stored.
			sb.append(genomes.get(i).replaceAll("\\.fa$", ""));
		}
		sb.append("\n");

		// - main matrix
		for (int i = 0; i < genomes.size(); i++) {
			sb.append(genomes.get(i).replaceAll("\\.fa$", ""));
			sb.append("\t");
			for (int j = 0; j < genomes.size(); j++) {
				// A tab follows every cell, so each row ends with a trailing tab.
				sb.append(matrix[i][j]);
				sb.append("\t");
			}
			sb.append("\n");
		}
		out.println(sb.toString());
	}

	/**
	 * The diagonal stays 0.0. Off-diagonal cells are looked up under the "subject_target" key, so
	 * the matrix is not assumed to be symmetric. A pair missing from the log stays 0.0, and a field
	 * name not listed here gives 0.0 everywhere.
	 */
	public Double[][] getMatrix(List<String> genomes, HashMap<String, Prop> data, String field) {
		Double matrix[][] = new Double[genomes.size()][genomes.size()];
		for (int i = 0; i < genomes.size(); i++) {
			for (int j = 0; j < genomes.size(); j++) {
				double d = 0.0;
				String subject = genomes.get(i);
				String target = genomes.get(j);
				if (i != j && data.containsKey(getCell(subject, target))) {
					Prop p = data.get(getCell(subject, target));

					if (field.equalsIgnoreCase("score")) {
						d = p.score;
					} else if (field.equalsIgnoreCase("BASES_QUERY")) {
						d = p.basesquery;
					} else if (field.equalsIgnoreCase("MISSMATCH_BASES")) {
						d = p.missmatchbases;
					} else if (field.equalsIgnoreCase("ALIGNED_BASES")) {
						d = p.alignedbases;
					} else if (field.equalsIgnoreCase("BASES_SUBJECT")) {
						d = p.basessubject;
					} else if (field.equalsIgnoreCase("GAP_OPENINGS")) {
						d = p.gapopenings;
					}
				}
				matrix[i][j] = d;
			}
		}
		return matrix;
	}

	public String getCell(String subjectGenome, String targetGenome) {
		// Example: subject "A" and target "B" give the key "A_B". Names from genomeFromBlastPath
		// are cut at the first underscore, so they contain none of their own.
		return subjectGenome + "_" + targetGenome;
	}

	public Prop getProperties(JsonObject line) {
		Prop p = new Prop();
		// Every key read here must be present in the line, because get returns null for a missing
		// one and the getAsDouble call then fails.
		p.score = line.get("score").getAsDouble();
		JsonObject properties = line.getAsJsonObject("properties");
		p.basesquery = properties.get("BASES_QUERY").getAsDouble();
		p.missmatchbases = properties.get("MISSMATCH_BASES").getAsDouble();
		p.alignedbases = properties.get("ALIGNED_BASES").getAsDouble();
		p.basessubject = properties.get("BASES_SUBJECT").getAsDouble();
		p.gapopenings = properties.get("GAP_OPENINGS").getAsDouble();
		return p;
	}

	private class Prop {
		public Double score;
		public Double basesquery;
		public Double missmatchbases;
		public Double alignedbases;
		public Double basessubject;
		public Double gapopenings;
	}

	private class GenomePair {
		public String subjectGenome = "";
		public String targetGenome = "";
	}

	public GenomePair getGenomes(String command) {
		GenomePair st = new GenomePair();
		// Example: tokens 2 and 3 of "/x/A_1.fa" and "/y/B_2.fa" give subject "A" and target "B".
		// A command with fewer than four comma-separated tokens makes the indexing throw.
		String[] tokens = command.split(",");
		st.subjectGenome = genomeFromBlastPath(tokens[2]);
		st.targetGenome = genomeFromBlastPath(tokens[3]);
		return st;
	}

	public String genomeFromBlastPath(String path) {
		// Example: "/db/G1_prot.fa" has the last segment "G1_prot.fa", which gives "G1". A segment
		// with no underscore is returned whole, extension included.
		String tokens[] = path.split("/");
		String s = tokens[tokens.length - 1];
		String t2[] = s.split("_");
		return t2[0];
	}

	public ArrayList<String> getGenomes() {
		return genomes;
	}

}
