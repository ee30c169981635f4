package spry.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Reads a config file a line at a time.
 */
public class ConfigFileReader {

	/**
	 * Hands each line, trimmed, with the data file to the rule reader.
	 * @return the rules the reader made (its nulls left out)
	 */
	public static List<ConfigRule> read(File config, File data, BiFunction<String, File, ConfigRule> ruleReader)
			throws IOException {
		List<ConfigRule> rules = new ArrayList<ConfigRule>();
		for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
			ConfigRule rule = ruleReader.apply(line.trim(), data);
			if (rule != null)
				rules.add(rule);
		}
		return rules;
	}
}
