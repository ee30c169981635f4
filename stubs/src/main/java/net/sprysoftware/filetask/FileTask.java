package net.sprysoftware.filetask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the outside file transfer task (an FTP task) that VitescoReader loads by name. It
 * copies, between local folders, the files its config file (a properties file) names: those of
 * source (folder, searched with its subfolders) matching pattern (a glob of file names, default *),
 * into target (folder).
 */
public class FileTask {
	private final Properties config = new Properties();

	public FileTask(String configPath) throws IOException {
		try (InputStream is = new FileInputStream(configPath)) {
			config.load(is);
		}
	}

	/**
	 * @param arg not used
	 */
	public void execute(Object arg) throws IOException {
		Path source = Paths.get(config.getProperty("source"));
		Path target = Paths.get(config.getProperty("target"));
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + config.getProperty("pattern", "*"));
		Files.createDirectories(target);
		List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			files = walk.filter(p -> Files.isRegularFile(p) && matcher.matches(p.getFileName())).collect(Collectors.toList());
		}
		for (Path file : files) {
			Path dest = target.resolve(file.getFileName());
			Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
			System.err.println("FileTask copied " + file + " to " + dest);
		}
	}
}
