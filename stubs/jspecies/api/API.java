/*
 * Stand-in for jspecies.api.API, the API of an outside ANI program that no registry serves. It has
 * only the members that micro-cli calls, and hands the alignments to Debian's BLAST (formatdb and
 * blastall from ncbi-blast+-legacy, over ncbi-blast+). ANIb: the query is cut into 1020-nt
 * fragments, each searched against the subject, and the ANI is the mean identity of the fragments
 * whose best hit has more than 30% identity over more than 70% of the fragment.
 */
package jspecies.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class API {

	private static final int FRAGMENT = 1020;

	private File genomes;
	private File blast;
	private File matrix;
	private File log;
	private Gson gson = new Gson();

	/**
	 * Opens the workspace, making it and its folders when missing.
	 */
	public API(String workspace) {
		genomes = new File(workspace, "genomes");
		blast = new File(workspace, "blast");
		matrix = new File(workspace, "matrix");
		genomes.mkdirs();
		blast.mkdirs();
		matrix.mkdirs();
		log = new File(workspace, "workspace.log");
	}

	/**
	 * Copies a nucleotide FASTA genome into the workspace as NAME.fa.
	 */
	public void importFasta(String fasta) throws IOException {
		File in = new File(fasta);
		if (!in.isFile()) {
			throw new FileNotFoundException("FASTA file not found: " + in.getAbsolutePath());
		}
		String name = in.getName().replaceAll("\\.[^.]*$", "");
		Files.copy(in.toPath(), new File(genomes, name + ".fa").toPath(), StandardCopyOption.REPLACE_EXISTING);
		log("Imported " + in.getAbsolutePath() + " as genome " + name);
	}

	/**
	 * Compares every ordered pair of distinct genomes not compared before and stores each result as
	 * a JSON line of workspace.log.
	 */
	public void ALLvsALL(String method, double minIdentity) throws Exception {
		checkMethod(method);
		HashSet<String> done = new HashSet<String>(stored().keySet());
		TreeSet<String> names = new TreeSet<String>();
		for (String file : genomes.list()) {
			if (file.endsWith(".fa")) {
				names.add(file.substring(0, file.length() - 3));
			}
		}
		// each query is cut and each subject formatted once, for all the pairs it takes part in
		HashSet<String> formatted = new HashSet<String>();
		for (String query : names) {
			HashMap<String, Integer> lengths = null;
			for (String subject : names) {
				if (!query.equals(subject) && !done.contains(query + "\t" + subject)) {
					if (lengths == null) {
						lengths = fragment(query);
					}
					if (formatted.add(subject)) {
						format(subject);
					}
					log(gson.toJson(compare(query, subject, lengths, minIdentity)));
				}
			}
		}
	}

	/**
	 * Builds the genome-by-genome ANI matrix from the stored results: written to the matrix folder
	 * when save is true, else printed.
	 */
	public void calculateMatrixFromCache(String method, boolean save) throws Exception {
		checkMethod(method);
		HashMap<String, Double> scores = stored();
		TreeSet<String> names = new TreeSet<String>();
		for (String pair : scores.keySet()) {
			names.addAll(Arrays.asList(pair.split("\t")));
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			sb.append("\t").append(name);
		}
		sb.append("\n");
		for (String query : names) {
			sb.append(query);
			for (String subject : names) {
				Double score = query.equals(subject) ? Double.valueOf(100) : scores.get(query + "\t" + subject);
				sb.append("\t").append(score == null ? "NA" : String.format(Locale.ROOT, "%.2f", score));
			}
			sb.append("\n");
		}
		if (save) {
			File out = new File(matrix, "ANI_" + method + ".tsv");
			Files.write(out.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			log("ANI matrix written to " + out.getAbsolutePath());
		} else {
			System.out.print(sb);
		}
	}

	private void checkMethod(String method) {
		if (!"blast".equals(method)) {
			throw new IllegalArgumentException("Unsupported ANI method: " + method + " (this workspace runs only blast)");
		}
	}

	/**
	 * The scores stored in workspace.log, keyed by "query TAB subject".
	 */
	private HashMap<String, Double> stored() throws IOException {
		HashMap<String, Double> scores = new HashMap<String, Double>();
		if (log.exists()) {
			for (String line : Files.readAllLines(log.toPath())) {
				if (line.startsWith("{") && line.contains("blastall")) {
					JsonObject o = gson.fromJson(line, JsonObject.class);
					scores.put(o.get("query").getAsString() + "\t" + o.get("subject").getAsString(), o.get("score").getAsDouble());
				}
			}
		}
		return scores;
	}

	/**
	 * Writes the query's 1020-nt fragments and returns their lengths by id.
	 */
	private HashMap<String, Integer> fragment(String query) throws IOException {
		HashMap<String, Integer> lengths = new HashMap<String, Integer>();
		PrintWriter out = new PrintWriter(new FileWriter(fragments(query)));
		for (StringBuilder seq : readSequences(new File(genomes, query + ".fa"))) {
			for (int start = 0; start < seq.length(); start += FRAGMENT) {
				String fragment = seq.substring(start, Math.min(seq.length(), start + FRAGMENT));
				String id = "f" + lengths.size();
				lengths.put(id, fragment.length());
				out.println(">" + id + "\n" + fragment);
			}
		}
		out.close();
		return lengths;
	}

	private void format(String subject) throws Exception {
		File db = database(subject);
		Files.copy(new File(genomes, subject + ".fa").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		run(Arrays.asList("formatdb", "-i", db.getPath(), "-p", "F", "-l", new File(blast, "formatdb.log").getPath()));
	}

	private File fragments(String query) {
		return new File(blast, query + "_fragments.fa");
	}

	private File database(String subject) {
		return new File(blast, subject + "_db.fa");
	}

	private JsonObject compare(String query, String subject, HashMap<String, Integer> lengths, double minIdentity) throws Exception {
		File hits = new File(blast, query + "_" + subject + ".blast");
		List<String> command = Arrays.asList("blastall", "-pblastn", "-i" + fragments(query).getAbsolutePath(), "-d" + database(subject).getAbsolutePath(), "-X150", "-r1", "-q-1", "-G5", "-E2", "-FF", "-e1e-15", "-m8", "-v1", "-b1", "-o" + hits.getAbsolutePath());
		run(command);

		// -- -m 8 columns: query, subject, identity, length, mismatches, gap openings, qstart, qend,
		// sstart, send, evalue, bitscore; the first line of a fragment is its best hit
		double identities = 0;
		long counted = 0, basesQuery = 0, mismatches = 0, aligned = 0, basesSubject = 0, gapOpenings = 0;
		HashSet<String> seen = new HashSet<String>();
		BufferedReader br = new BufferedReader(new FileReader(hits));
		String line;
		while ((line = br.readLine()) != null) {
			String[] c = line.split("\t");
			if (c.length < 12 || !seen.add(c[0])) {
				continue;
			}
			double identity = Double.parseDouble(c[2]);
			int span = Integer.parseInt(c[7]) - Integer.parseInt(c[6]) + 1;
			if (identity > 30 && identity >= minIdentity && span > 0.7 * lengths.get(c[0])) {
				counted++;
				identities += identity;
				basesQuery += span;
				mismatches += Integer.parseInt(c[4]);
				aligned += Integer.parseInt(c[3]);
				basesSubject += Math.abs(Integer.parseInt(c[9]) - Integer.parseInt(c[8])) + 1;
				gapOpenings += Integer.parseInt(c[5]);
			}
		}
		br.close();

		JsonObject result = new JsonObject();
		result.add("command", gson.toJsonTree(command));
		result.addProperty("query", query);
		result.addProperty("subject", subject);
		result.addProperty("score", counted == 0 ? 0 : identities / counted);
		JsonObject properties = new JsonObject();
		properties.addProperty("BASES_QUERY", basesQuery);
		properties.addProperty("MISSMATCH_BASES", mismatches);
		properties.addProperty("ALIGNED_BASES", aligned);
		properties.addProperty("BASES_SUBJECT", basesSubject);
		properties.addProperty("GAP_OPENINGS", gapOpenings);
		result.add("properties", properties);
		return result;
	}

	private static List<StringBuilder> readSequences(File fasta) throws IOException {
		ArrayList<StringBuilder> sequences = new ArrayList<StringBuilder>();
		for (String line : Files.readAllLines(fasta.toPath())) {
			if (line.startsWith(">")) {
				sequences.add(new StringBuilder());
			} else if (!sequences.isEmpty()) {
				sequences.get(sequences.size() - 1).append(line.trim());
			}
		}
		return sequences;
	}

	private void run(List<String> command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + output);
		}
	}

	private void log(String message) throws IOException {
		FileWriter w = new FileWriter(log, true);
		w.write(message + "\n");
		w.close();
	}
}
