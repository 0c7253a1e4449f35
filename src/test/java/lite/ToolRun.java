package lite;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of a tool as its user starts it: a separate JVM on this class path, since each main
 * calls System.exit. The arguments may begin with JVM options before the class name.
 */
record ToolRun(int exitCode, String output) {

	static ToolRun of(String... args) throws Exception {
		return in(null, args);
	}

	/** Runs it in that working directory (null: this one). */
	static ToolRun in(File directory, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return new ToolRun(process.waitFor(), output);
	}
}
