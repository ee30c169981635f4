package spry.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Tells by the name alone, so it also answers for a file not yet written.
	 */
	public static boolean isGzipped(File f) {
		return f.getName().toLowerCase().endsWith(".gz");
	}

	/**
	 * @return true for a UNC path (\\server\share), which a file chooser may hang on
	 */
	public static boolean isRiskyWindowsChooserPath(File f) {
		String path = f.getPath();
		return path.startsWith("\\\\") || path.startsWith("//");
	}

	/**
	 * @return the entries of the zip that start with an STDF FAR header, in zip order
	 */
	public static List<ZipEntry> getZipStdfEntries(ZipFile zip) throws IOException {
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		for (ZipEntry entry : Collections.list(zip.entries())) {
			if (entry.isDirectory())
				continue;
			try (InputStream is = zip.getInputStream(entry)) {
				byte[] header = is.readNBytes(4);
				if (header.length == 4 && header[2] == 0 && header[3] == 10)
					entries.add(entry);
			}
		}
		return entries;
	}
}
