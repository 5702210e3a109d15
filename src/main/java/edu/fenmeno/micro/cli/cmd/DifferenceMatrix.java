/*
 * Holds a square matrix of Double values indexed by sample name. Names are kept sorted, so the
 * i-th entry of samples is both row i and column i. It can be built from a tab-separated matrix
 * file, from a list of names or from the keys of a map, and each of these starts zero-filled
 * through initMatrix. Cells are read and changed directly by index, or by name through getcord,
 * which scans the names to find the row and column. printMatrix writes the same tab-separated
 * layout that parseMatrix reads.
 */
package edu.fenmeno.micro.cli.cmd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DifferenceMatrix {

	ArrayList<String> samples;
	Double[][] matrix = null;

	public DifferenceMatrix(File matrixFile) throws IOException {
		parseMatrix(matrixFile);
	}

	public DifferenceMatrix(ArrayList<String> samplelist) {
		this.samples = samplelist;
		// Sorts the caller's list in place, because samples refers to that same list.
		Collections.sort(samples);
		initMatrix(samplelist.size());
	}
	
	public DifferenceMatrix(Map<String,Integer> samplesWithIndex){
		samples = new ArrayList<String>();
		for(String key : samplesWithIndex.keySet()){
			samples.add(key);
		}
		Collections.sort(samples);
		initMatrix(samples.size());
	}

	public void parseMatrix(File matrixFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(matrixFile));
		String line;
		ArrayList<String> lines = new ArrayList<String>();
		HashMap<Integer, String> sampleOrder = new HashMap<Integer, String>();

		int i = 0;
		while ((line = br.readLine()) != null) {
			lines.add(line);
			if (i == 0) {
				samples = new ArrayList<String>();
				String[] tokens = line.split("\t");
				int j = 0;
				for(String token : tokens){
					// Header tokens one character or shorter, such as the empty first cell, are
					// not taken as samples. Every token still keeps its position in sampleOrder,
					// so column j maps to the header's j-th token.
					if(token.length() > 1){
						samples.add(token);
					}
					sampleOrder.put(j,token);
					j++;
				}
			}
			i++;
		}
		br.close();

		// Samples are sorted after reading, so storage follows sorted names rather than file
		// order. set places each value by looking up both of its names.
		Collections.sort(samples);
		initMatrix(samples.size());
		for (int row = 1; row < lines.size(); row++) {
			String[] tokens = lines.get(row).split("\t");
			String sample = tokens[0];
			// Each row must hold at least samples.size() values after its name. A row or column
			// name that is not in samples is dropped silently by set.
			for (int col = 1; col <= samples.size(); col++) {
				Double d = Double.parseDouble(tokens[col]);
				this.set(sample, sampleOrder.get(col), d);
			}
		}
	}

	public void initMatrix(int size) {

		matrix = new Double[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				matrix[i][j] = 0.0;
			}
		}
	}

	public void printMatrix(String filepath) throws IOException {
		// Example: with this pattern, 0.12345678 prints as 0.1234568 and 3.0 prints as 3.
		NumberFormat nf = new DecimalFormat("##.#######");
		printMatrix(filepath, nf);
	}

	public void printMatrix(String filepath, NumberFormat format) throws IOException {

		BufferedWriter bw = new BufferedWriter(new FileWriter(filepath));
		String header = "\t"; 
		int i = 0;
		for (String sample : samples) {
			i++;
			header += sample;
			if (i < samples.size()) {
				header += "\t";
			}
		}
		bw.write(header);
		bw.write("\n");
		i = 0;
		String line = "";
		for (String sample : samples) {
			line = "";
			for (int j = 0; j < samples.size(); j++) {
				line += format.format(matrix[i][j]);
				if (j < samples.size()-1) {
					line += "\t";
				}
			}
			// Row i is the i-th sorted sample, which matches the order of the header.
			bw.write(samples.get(i) + "\t" + line + "\n");
			i++;
		}
		bw.close();
	}

	public void inc(int i, int j) {
		matrix[i][j]++;
	}

	public void set(int i, int j, double value) {
		matrix[i][j] = value;
	}
	
	public void inc(String sample1,String sample2){
		cord c = getcord(sample1, sample2);
		// getcord leaves -1 for a name it cannot find, so inc and set by name do nothing for
		// unknown samples.
		if(c.x != -1 && c.y != -1){
			inc(c.x,c.y);
		}
	}
	
	public void set(String sample1,String sample2,Double value){
		cord c = getcord(sample1, sample2);
		if(c.x != -1 && c.y != -1){
			set(c.x,c.y,value);
		}
	}
	
	/**
	 * Each call scans every sample, and if a name occurs more than once, the last match wins.
	 */
	public cord getcord(String sample1,String sample2){
		cord c = new cord();
		for(int i = 0;i<samples.size();i++){
			if(samples.get(i).equals(sample1)){
				c.x = i;
			}
			if(samples.get(i).equals(sample2)){
				c.y = i;
			}
		}
		return c;
	}
	
	
	
	public class cord{
		public int x = -1;
		public int y = -1;
	}
	
	public void deleteColumn(String sampleName) throws Exception{
		// An unknown name yields -1, which the index form rejects with an exception.
		int pos = getcord(sampleName,sampleName).x;
		deleteColumn(pos);
	}
	
	/**
	 * The sample's row and column are removed together with its name, so the matrix stays square.
	 */
	public void deleteColumn(int col) throws Exception{
		Double[][] newMatrix = new Double[matrix.length-1][matrix[0].length-1];
		if(matrix != null && matrix.length > 0 && col >= 0 && matrix[0].length > col){
			for(int i = 0;i < matrix.length;i++){
				if(i == col){
					continue;
				}
				int newColIdx = 0;
				for(int j = 0;j < matrix[i].length;j++){
					if(j != col){
						// Rows after the removed one move up by one. For example, deleting col 1
						// from a 3x3 matrix turns old row 2 into new row 1, and old columns 0 and
						// 2 into new columns 0 and 1.
						newMatrix[i < col ? i : i-1][newColIdx] = matrix[i][j];
						newColIdx++;
					}
				}
			}
			matrix = newMatrix;
			String rm = samples.get(col);
			samples.remove(rm);
		}else{
			throw new Exception("Matrix is not large enough to delete a sample! Operation failed!");
		}
	}
	
	/**
	 * Collects getCell for every ordered pair of distinct names, in both directions, then returns
	 * the minimum or maximum. A subset with fewer than two distinct names leaves the list empty,
	 * and Collections.min or max then throws NoSuchElementException.
	 */
	public Double gdist(List<String> subset,String operator) throws Exception{
		ArrayList<Double> distances = new ArrayList<Double>();
		for(String sample1 : subset){
			for(String sample2 : subset){
				if(!sample1.equals(sample2)){
					distances.add(getCell(sample1,sample2));
				}
			}
		}
		if(operator.equalsIgnoreCase("min")){
			return Collections.min(distances);
		}else if(operator.equalsIgnoreCase("max")){
			return Collections.max(distances);
		}else{
			throw new Exception("Unsupported Comparator: "+operator);
		}
	}
	
	public Double dist(String sample1,String sample2){
		Double v1 = getCell(sample1,sample2);
		Double v2 = getCell(sample2,sample1);		
		// Averages the two directions; for example, 4.0 and 6.0 give 5.0.
		return (v1+v2)/2;
	}
	
	public Double getCell(String sample1,String sample2){
		cord c1 = getcord(sample1, sample2);
		// Both names must be known, because an unknown one leaves its index at -1 and the array
		// access throws.
		return matrix[c1.x][c1.y];
	}

	public List<String> getSamples() {
		return samples;
	}

	public void setSamples(ArrayList<String> samples) {
		this.samples = samples;
	}

	public Double[][] getMatrix() {
		return matrix;
	}

	public void setMatrix(Double[][] matrix) {
		this.matrix = matrix;
	}

}
