package edu.fenmeno.pipes.UNIX;

import com.tinkerpop.pipes.AbstractPipe;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

/**
 * Takes file paths as its starts and emits the lines of each file in turn.
 */
public class CatPipe extends AbstractPipe<String, String> {

	private BufferedReader reader = null;

	@Override
	protected String processNextStart() throws NoSuchElementException {
		try {
			while (true) {
				if (reader == null) {
					// throws NoSuchElementException when no path is left
					reader = new BufferedReader(new FileReader(this.starts.next()));
				}
				String line = reader.readLine();
				if (line != null) {
					return line;
				}
				reader.close();
				reader = null;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
