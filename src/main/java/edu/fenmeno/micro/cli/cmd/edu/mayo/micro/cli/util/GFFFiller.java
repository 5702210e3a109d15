package edu.fenmeno.micro.cli.cmd.edu.mayo.micro.cli.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each GFF feature preceded by an extra entry that covers the gap since
 * the previous feature, to /tmp/foo.gff.
 *
 */
public class GFFFiller {
	
	/**
	 * The constructor does all the work: it parses the file and writes the output.
	 */
	public GFFFiller(String file) throws IOException{
		parse(file);
	}
	
	public void parse(String gffFilePath) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(gffFilePath));
		// Fixed output path, overwritten on every run.
		PrintWriter out = new PrintWriter("/tmp/foo.gff");
		String line;
		Integer prevLast = 0;
		String prevSeqid = null;
		
		while((line = br.readLine()) != null){
			String tokens[] = line.split("\t");
			// Skips lines with fewer than nine tab-separated columns, such as comments and
			// directives.
			if(tokens.length <= 8){
				continue;
			}
			String seqid = tokens[0];
			// Each sequence ID starts again from position 0.
			if(!seqid.equals(prevSeqid)){
				prevLast = 0;
			}
			String source = tokens[1];
			String type = tokens[2];
			Integer start = 0;
			Integer end = 0;
			// Unparsable coordinates are left at 0.
			try{
				start = Integer.parseInt(tokens[3]);
				end = Integer.parseInt(tokens[4]);
			}catch(Exception e){
			
			}
			String score = tokens[5];
			String strand = tokens[6];
			String phase = tokens[7];
			String attributes = tokens[8];
			// A bare name is the ID. A column of key=value pairs is written as it is, and its ID
			// value names the gap entry.
			String id = attributes.replaceFirst("^(.*;)?\\s*ID=([^;]*).*$", "$2");
			
			// The gap entry runs from the previous end + 1 to start - 1. For example, previous end
			// 100 and start 150 give 101..149. Adjacent or overlapping features get none. Its strand
			// is always "+" and its ID gets an "i" suffix.
			if(start > prevLast + 1){
				out.write(seqid + "\t" + source+ "\t" + type + "\t" + (prevLast + 1) + "\t" + (start-1) + "\t" + score  + "\t" + "+" + "\t" + phase + "\t" + "ID=" + id+"i" + ";" + "\n");
			}
			out.write(seqid + "\t" + source+ "\t" + type + "\t" + start + "\t" + end + "\t" + score  + "\t" + strand + "\t" + phase + "\t" + (attributes.contains("=") ? attributes : "ID=" + attributes + ";") + "\n");
			
			prevLast = end;
			prevSeqid = seqid;
		}
		br.close();
		out.close();
		
	}
	
	public static void main(String args[]) throws IOException{
		new GFFFiller("/Users/jdoe/Desktop/FilteringResults/genome.gff");
	}

}
