package micro.util;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSystem {

	/**
	 * Throws when the path does not exist.
	 */
	public static void check(File path) throws FileNotFoundException {
		if (!path.exists()) {
			throw new FileNotFoundException("The following path does not exist: " + path.getAbsolutePath());
		}
	}
}
