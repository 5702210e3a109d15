package micro.jsonizable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * An aligned FASTA file. The alignment ("pileups") holds one string per sequence, in file order.
 */
public class MultipleSequenceAlignment {

	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> alignment = new ArrayList<String>();

	public MultipleSequenceAlignment(String path) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(path));
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.startsWith(">")) {
				names.add(line.substring(1));
				alignment.add("");
			} else if (!alignment.isEmpty()) {
				int last = alignment.size() - 1;
				alignment.set(last, alignment.get(last) + line);
			}
		}
		br.close();
	}

	/**
	 * Drops the columns before the first column in which no sequence has a gap.
	 */
	public ArrayList<String> lchop(ArrayList<String> pileups) {
		int first = 0;
		while (first < width(pileups) && hasGap(pileups, first)) {
			first++;
		}
		return columns(pileups, first, width(pileups));
	}

	/**
	 * Drops the columns after the last column in which no sequence has a gap.
	 */
	public ArrayList<String> rchop(ArrayList<String> pileups) {
		int end = width(pileups);
		while (end > 0 && hasGap(pileups, end - 1)) {
			end--;
		}
		return columns(pileups, 0, end);
	}

	/**
	 * Each sequence of a followed by the sequence in the same place of b.
	 */
	public ArrayList<String> mergePileups(ArrayList<String> a, ArrayList<String> b) {
		ArrayList<String> merged = new ArrayList<String>();
		for (int i = 0; i < a.size(); i++) {
			merged.add(a.get(i) + b.get(i));
		}
		return merged;
	}

	public void writeFasta(String path) throws IOException {
		PrintWriter out = new PrintWriter(path);
		for (int i = 0; i < names.size(); i++) {
			out.println(">" + names.get(i));
			out.println(alignment.get(i));
		}
		out.close();
	}

	private int width(ArrayList<String> pileups) {
		return pileups.isEmpty() ? 0 : pileups.get(0).length();
	}

	private boolean hasGap(ArrayList<String> pileups, int column) {
		for (String row : pileups) {
			if (row.charAt(column) == '-') {
				return true;
			}
		}
		return false;
	}

	private ArrayList<String> columns(ArrayList<String> pileups, int from, int to) {
		ArrayList<String> cut = new ArrayList<String>();
		for (String row : pileups) {
			cut.add(row.substring(from, to));
		}
		return cut;
	}

	public ArrayList<String> getAlignment() {
		return alignment;
	}

	public void setAlignment(ArrayList<String> alignment) {
		this.alignment = alignment;
	}
}
