package micro.tools.functionalPrediction.blastp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

public class BlastP {

	/**
	 * Collects the protein FASTA records of the Prodigal translations (ending .faa) in dir, in name
	 * order, into one FASTA file at output, making its missing parent folders.
	 */
	public void createBlastPDatabase(String dir, String output) throws IOException {
		File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".faa"));
		Arrays.sort(files);
		File out = new File(output).getAbsoluteFile();
		out.getParentFile().mkdirs();
		PrintWriter pw = new PrintWriter(out);
		for (File file : files) {
			for (String line : Files.readAllLines(file.toPath())) {
				pw.println(line);
			}
		}
		pw.close();
	}
}
