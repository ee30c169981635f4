package spry.model;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.input.DataFile;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.StdfDataStore;
import spry.util.FileUtils;
import spry.util.TooManyErrorsException;

/**
 * Reads data files into data stores: plain STDF files, gzipped ones (by the .gz name) and each
 * STDF entry of a .zip file. A path that starts with "s3:" (s3://bucket/key) is read over HTTP,
 * path style, from the endpoint that the system property "spry.s3.endpoint" names.
 */
public class DataStoreFactory {
	public static final String S3_ENDPOINT_PROPERTY = "spry.s3.endpoint";

	public static boolean isS3Path(File f) {
		return f.getPath().startsWith("s3:");
	}

	/**
	 * @param store the store to add the file to; null makes a new one
	 * @param progress may be null; receives the reader's progress events
	 * @return the store holding the file
	 */
	public static StdfDataStore readDataFile(DataFile df, StdfDataStore store, PropertyChangeListener progress)
			throws IOException, TooManyErrorsException, InvalidKeyException {
		if (store == null)
			store = new StdfDataStore();
		File f = df.getSourceFile();
		if (f.getName().toLowerCase().endsWith(".zip")) {
			try (ZipFile zip = new ZipFile(f)) {
				for (ZipEntry entry : FileUtils.getZipStdfEntries(zip)) {
					try (InputStream is = zip.getInputStream(entry)) {
						store.read(is, new DataFile(new File(f, entry.getName())), progress);
					}
				}
			}
		} else {
			try (InputStream is = open(f)) {
				store.read(is, df, progress);
			}
		}
		return store;
	}

	private static InputStream open(File f) throws IOException {
		InputStream is;
		if (isS3Path(f)) {
			String endpoint = System.getProperty(S3_ENDPOINT_PROPERTY);
			if (endpoint == null)
				throw new IOException("No S3 endpoint is set (" + S3_ENDPOINT_PROPERTY + ") to read " + f);
			// s3://bucket/key is kept by File as s3:/bucket/key.
			is = new BufferedInputStream(new URL(endpoint + "/" + f.getPath().substring(3).replaceFirst("^/+", "")).openStream());
		} else {
			is = new BufferedInputStream(new FileInputStream(f));
		}
		return FileUtils.isGzipped(f) ? new GZIPInputStream(is) : is;
	}
}
