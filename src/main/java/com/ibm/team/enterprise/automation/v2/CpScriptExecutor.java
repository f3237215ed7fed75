/*
 * Builds a shell script in the work directory, runs it there and turns a failed run into an
 * exception. executeScript creates an executable temp file and writes a shebang line, then one cp
 * command per sequential dataset or per PDS member in list order, then one tar command over all
 * dataset names. It then starts the script, prints its stdout and then its stderr, and waits for
 * it to finish. Each written command is followed by a check that stops the script with exit code
 * 99, which executeScript reports as a RuntimeException.
 */
package com.ibm.team.enterprise.automation.v2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Generates a temporary zFS script containing cp and tar commands.
 * Executes this zFS script to copy and archive the given {@link #cpDatasets}.
 */
public final class CpScriptExecutor {

	/**
	 * Charset used to decode the script's stdout and stderr.
	 */
	private static final String IBM_1047 = "IBM-1047";
	private static final String BIN_SH = "#!/bin/sh";
	private static final String DOUBLE_SLASHES = "//";
	private static final String SINGLE_QUOTE = "'";
	private static final String DOUBLE_QUOTE = "\"";
	private static final String BUZTOOL_TEMP = "buztool_temp";
	private static final String SH = ".sh";
	private static final String CP_COMMAND = "cp";
	private static final String SPACE = " ";
	private static final String OPEN_PARENTHESIS = "(";
	private static final String CLOSED_PARENTHESIS = ")";

	private final String workDirPath;

	private final List<CpDataset> cpDatasets;

	private final String zipName;

	private CpScriptExecutor(String workDirPath, List<CpDataset> cpDatasets, String zipName) {
		// Stored as an absolute path, so every cp destination written into the script is absolute.
		this.workDirPath = new File(workDirPath).getAbsolutePath();
		this.cpDatasets = cpDatasets;
		this.zipName = zipName;
	}

	public static void execute(String workDirPath, List<CpDataset> cpDatasets, String zipName) throws Exception {
		CpScriptExecutor cpScriptExecutor = new CpScriptExecutor(workDirPath, cpDatasets, zipName);
		cpScriptExecutor.executeScript();
	}

	public void executeScript() throws Exception {
		File directory = new File(workDirPath);
		//create temp script file
		File tempScriptFile = createTempScriptFile(directory);

		//write cp and tar commands to temp script file
		writeScriptStatementsToFile(tempScriptFile);

		//execute temp script file
		ProcessBuilder processBuilder = new ProcessBuilder(tempScriptFile.getAbsolutePath());
		processBuilder.directory(directory);
		Process process = processBuilder.start();

		// Stdout is read to its end before stderr is read, so the two are printed one after the
		// other rather than interleaved.
		printProcessStream(process.getInputStream());
		printProcessStream(process.getErrorStream());

		// Only a positive exit code throws; exit 99 from a command check lands here.
		int exitCode = process.waitFor();
		if (exitCode > 0) {
			throw new RuntimeException("Copy from Datasets failed with exit code " + exitCode);
		}
	}

	private File createTempScriptFile(File directory) throws IOException {
		// The name starts with buztool_temp and ends with .sh; deleteOnExit removes the file when
		// the JVM exits, not after the run.
		File tempFile = File.createTempFile(BUZTOOL_TEMP, SH, directory);
		tempFile.deleteOnExit();
		// The second argument limits execute permission to the owner.
		if (!tempFile.setExecutable(true, true)) {
			throw new RuntimeException(" [Error] Failed to set execute permissions for file " + tempFile.getCanonicalPath());
		}
		return tempFile;
	}

	private void writeScriptStatementsToFile(File tempFile) throws IOException {
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempFile))) {
			bufferedWriter.append(BIN_SH);
			bufferedWriter.newLine();
			writeCpCommands(bufferedWriter);
			writeZipCommand(bufferedWriter);
		}
	}

	private void writeCpCommands(BufferedWriter bufferedWriter) throws IOException {
		for (CpDataset cpDataset : this.cpDatasets) {
			// The type is compared with "sequential" ignoring case; any other value, including an
			// unknown one, takes the PDS path.
			if (cpDataset.isSequentialDataset()) {
				writeCpCommandForSequentialDataset(bufferedWriter, cpDataset);
			} else {
				writeCpCommandForPdsDataset(bufferedWriter, cpDataset);
			}
		}
	}

	private void writeZipCommand(BufferedWriter bufferedWriter) throws IOException {
		// Names are relative and the process runs in the work directory, so tar picks up the
		// copied files and PDS directories; the list order gives the argument order.
		bufferedWriter.append("tar -cf ").append(quote(this.zipName));

		for (CpDataset cpDataset : this.cpDatasets) {
			bufferedWriter.append(SPACE).append(quote(cpDataset.getName()));
		}

		addCommandCheck(bufferedWriter);
	}

	private void writeCpCommandForPdsDataset(BufferedWriter bufferedWriter, CpDataset cpDataset) throws IOException {
		//Create dataset directory
		String pdsDir = this.workDirPath + File.separator + cpDataset.getName();
		// This runs while the script is written, before any cp runs; mkdir returns false if the
		// directory already exists, so a repeated PDS name throws.
		if (!new File(pdsDir).mkdir()) {
			throw new RuntimeException("Failed to create directory " + pdsDir);
		}
		if (cpDataset.getMembers().isEmpty()) {
			System.out.println(" [INFO] Dataset " + cpDataset.getName() + " is an empty PDS.");
		}
		//create cp command for each member
		for (String member : cpDataset.getMembers()) {
			// For dataset A.B and member M, the source is A.B(M) and the destination is
			// workDir/A.B/M.
			String cpCommand = getCpCommand(cpDataset.getName() + OPEN_PARENTHESIS + member + CLOSED_PARENTHESIS, pdsDir + File.separator + member, cpDataset.getCpOption());
			bufferedWriter.append(cpCommand);
			addCommandCheck(bufferedWriter);
		}
	}

	private void writeCpCommandForSequentialDataset(BufferedWriter bufferedWriter, CpDataset cpDataset) throws IOException {
		String cpCommand = getCpCommand(cpDataset.getName(), this.workDirPath + File.separator + cpDataset.getName(), cpDataset.getCpOption());
		bufferedWriter.append(cpCommand);
		addCommandCheck(bufferedWriter);
	}

	/**
	 * Option "-B  -X" with src A.B gives cp '-B' '-X' followed by the quoted //'A.B' source, where
	 * the shell restores //'A.B', and then the quoted destination.
	 */
	private String getCpCommand(String src, String dest, String option) {
		return CP_COMMAND
				+ SPACE + quoteOptions(option) + SPACE
				+ quote(DOUBLE_SLASHES + SINGLE_QUOTE + src + SINGLE_QUOTE)
				+ SPACE + quote(dest);
	}

	private static String quote(String value) {
		// A null value becomes the text null; each embedded single quote closes the quoting, adds
		// an escaped quote and reopens it.
		return SINGLE_QUOTE + String.valueOf(value).replace(SINGLE_QUOTE, "'\\''") + SINGLE_QUOTE;
	}

	private static String quoteOptions(String option) {
		StringBuilder quoted = new StringBuilder();
		if (option != null) {
			// Each whitespace-separated word becomes its own quoted argument; a null or blank
			// option yields an empty string.
			for (String word : option.trim().split("\\s+")) {
				if (!word.isEmpty()) {
					if (quoted.length() > 0) {
						quoted.append(SPACE);
					}
					quoted.append(quote(word));
				}
			}
		}
		return quoted.toString();
	}

	private void addCommandCheck(BufferedWriter bufferedWriter) throws IOException {
		bufferedWriter.newLine();
		// $? is the status of the command written just before this check.
		bufferedWriter.append("if [ $? != 0 ] ; then");
		bufferedWriter.newLine();
		bufferedWriter.append("    exit 99");
		bufferedWriter.newLine();
		bufferedWriter.append("fi");
		bufferedWriter.newLine();
	}

	private void printProcessStream(InputStream inputStream) throws IOException {
		// try-with-resources closes the stream once it is fully read.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, IBM_1047))) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				System.out.println(line);
			}
		}
	}
}
