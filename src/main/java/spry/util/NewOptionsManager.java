package spry.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Named true/false options. Their values come from the properties file named by the system
 * property "spry.options"; without one every option is false.
 */
public class NewOptionsManager {
	public static final String OPTIONS_FILE_PROPERTY = "spry.options";
	private static NewOptionsManager instance = null;
	private final Properties options = new Properties();
	/** The values that transient options replaced, to put back on restore. */
	private final Map<String, String> savedValues = new HashMap<String, String>();

	private NewOptionsManager() {
		String fileName = System.getProperty(OPTIONS_FILE_PROPERTY);
		if (fileName != null) {
			try (InputStream is = new FileInputStream(fileName)) {
				options.load(is);
			} catch (IOException io) {
				Logger.getLogger("spry.util").warning("Could not read options from " + fileName + ": " + io);
			}
		}
	}

	public static synchronized NewOptionsManager getInstance() {
		if (instance == null)
			instance = new NewOptionsManager();
		return instance;
	}

	public boolean optionIsTrue(String name) {
		return Boolean.parseBoolean(options.getProperty(name));
	}

	/**
	 * Sets the option true until restoreTransientOptions is called.
	 */
	public synchronized void setTransientOption(String name) {
		if (!savedValues.containsKey(name))
			savedValues.put(name, options.getProperty(name));
		options.setProperty(name, "true");
	}

	public synchronized void restoreTransientOptions() {
		for (Map.Entry<String, String> saved : savedValues.entrySet()) {
			if (saved.getValue() == null)
				options.remove(saved.getKey());
			else
				options.setProperty(saved.getKey(), saved.getValue());
		}
		savedValues.clear();
	}
}
