/*
 * Turns the gene nucleotide files in a folder into one catalog file with a line per gene. It reads
 * the .ffn files in name order. A header line starts a new gene, built by parseHeader, and the
 * lines that follow are collected as its sequence. write completes a gene with its sequence and
 * prints it when the next header arrives, and again when the file ends.
 */
package micro.tools.genePrediction;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Turns the gene nucleotide FASTA files that Prodigal writes with -d (ending .ffn) into a BioR
 * catalog: one line per gene, "landmark TAB minBP TAB maxBP TAB JSON".
 */
public class ProdigalGeneExtractor {

	public void parsedir(String dir, String output) throws IOException {
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".ffn"));
		Arrays.sort(files);
		PrintWriter out = new PrintWriter(output);
		for (File file : files) {
			// Stays null until the file's first header, so sequence lines before any header are
			// collected but never written.
			JsonObject gene = null;
			StringBuilder seq = new StringBuilder();
			for (String line : Files.readAllLines(file.toPath())) {
				if (line.startsWith(">")) {
					// Writes the previous gene now that its sequence is complete; on the first
					// header it writes nothing.
					write(out, gene, seq);
					gene = parseHeader(line, file.getName());
					seq = new StringBuilder();
				} else {
					seq.append(line.trim());
				}
			}
			// Writes the file's last gene, which no later header flushes.
			write(out, gene, seq);
		}
		out.close();
	}

	/**
	 * A Prodigal header: >ctg1_1 # 1699 # 2010 # -1 # ID=1_1;partial=00;...
	 */
	private JsonObject parseHeader(String header, String file) {
		// For example, ">ctg1_2 # 20 # 28 # -1 # ID=1_2" gives the fields "ctg1_2", "20", "28",
		// "-1" and "ID=1_2".
		String[] fields = header.substring(1).split(" # ");
		String name = fields[0].trim();
		JsonObject gene = new JsonObject();
		// Removes only a trailing underscore and digits, so "ctg1_2" becomes the landmark "ctg1".
		gene.addProperty("_landmark", name.replaceAll("_\\d+$", ""));
		gene.addProperty("_minBP", Integer.parseInt(fields[1].trim()));
		gene.addProperty("_maxBP", Integer.parseInt(fields[2].trim()));
		// Every strand value other than "-1", such as "1", becomes "+".
		gene.addProperty("_strand", fields[3].trim().equals("-1") ? "-" : "+");
		gene.addProperty("gene", name);
		gene.addProperty("file", file);
		return gene;
	}

	private void write(PrintWriter out, JsonObject gene, StringBuilder seq) {
		if (gene != null) {
			gene.addProperty("sequence", seq.toString());
			// Gives, for example, "ctg1 TAB 20 TAB 28 TAB" followed by the gene's JSON, which
			// includes the sequence added just above.
			out.println(gene.get("_landmark").getAsString() + "\t" + gene.get("_minBP") + "\t" + gene.get("_maxBP") + "\t" + gene);
		}
	}
}
