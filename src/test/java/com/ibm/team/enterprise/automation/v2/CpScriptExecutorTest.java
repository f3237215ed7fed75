/*
 * Each test writes data set contents as files under the ZOS_DATASETS folder and runs execute into
 * a fresh work folder. It then unpacks the resulting tar with the system tar command and compares
 * the extracted files byte for byte. writeDataset returns the exact bytes it wrote, and those
 * bytes are what the assertions compare against.
 */
package com.ibm.team.enterprise.automation.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs CpScriptExecutor with stubs/cp, which reads the data sets under ZOS_DATASETS.
 */
class CpScriptExecutorTest {
	/**
	 * This is read once at class load, so ZOS_DATASETS must be set before any test in this class
	 * can run.
	 */
	private static final Path DATASETS = Paths.get(System.getenv("ZOS_DATASETS"));
	private static final String ARCHIVE = "datasets.tar";

	private Path workDir;

	@BeforeEach
	void createWorkDir() throws Exception {
		// A relative work folder, below the project's folder that the tests run in
		this.workDir = Files.createTempDirectory(Paths.get("target"), "work");
	}

	@Test
	void copiesPdsMembersAndSequentialDatasetIntoArchive() throws Exception {
		byte[] memberA = writeDataset("COPY.SRC/A", "member A");
		// Member B ends in a newline, so the byte comparison also covers a trailing line ending.
		byte[] memberB = writeDataset("COPY.SRC/B", "member B\n");
		byte[] sequential = writeDataset("COPY.SEQ", "sequential");
		// The type is lowercase here but uppercase in the other tests, so execute must accept
		// either case for all tests to pass.
		CpDataset pds = new CpDataset("COPY.SRC", "pds", "-B");
		pds.addMembers(Arrays.asList("A", "B"));

		CpScriptExecutor.execute(this.workDir.toString(), Arrays.asList(pds, new CpDataset("COPY.SEQ", "sequential", "")), ARCHIVE);

		Path extracted = extractArchive();
		assertArrayEquals(memberA, Files.readAllBytes(extracted.resolve("COPY.SRC/A")));
		assertArrayEquals(memberB, Files.readAllBytes(extracted.resolve("COPY.SRC/B")));
		assertArrayEquals(sequential, Files.readAllBytes(extracted.resolve("COPY.SEQ")));
	}

	@Test
	void archivesEmptyPdsAsEmptyFolderBesideSequentialDataset() throws Exception {
		byte[] sequential = writeDataset("EMPTY.SEQ", "sequential");

		CpScriptExecutor.execute(this.workDir.toString(), Arrays.asList(new CpDataset("EMPTY.SRC", "PDS", ""), new CpDataset("EMPTY.SEQ", "SEQUENTIAL", "")), ARCHIVE);

		Path extracted = extractArchive();
		// The empty data set must still appear as a folder, because list() returns null for a
		// missing path and the test would then fail.
		assertEquals(0, extracted.resolve("EMPTY.SRC").toFile().list().length);
		assertArrayEquals(sequential, Files.readAllBytes(extracted.resolve("EMPTY.SEQ")));
	}

	@Test
	void failedCopyThrowsAndWritesNoArchive() throws Exception {
		writeDataset("FAIL.SRC/A", "member A");
		CpDataset pds = new CpDataset("FAIL.SRC", "PDS", "");
		pds.addMembers(Arrays.asList("A", "MISSING"));

		// MISSING is never written under ZOS_DATASETS, so its copy fails and the whole call must
		// throw.
		assertThrows(RuntimeException.class, () -> CpScriptExecutor.execute(this.workDir.toString(), Collections.singletonList(pds), ARCHIVE));
		assertFalse(new File(this.workDir.toFile(), ARCHIVE).exists());
	}

	private static byte[] writeDataset(String path, String content) throws Exception {
		Path dataset = DATASETS.resolve(path);
		Files.createDirectories(dataset.getParent());
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		Files.write(dataset, bytes);
		return bytes;
	}

	private Path extractArchive() throws Exception {
		// createDirectory fails if the folder already exists, so each test can extract only once.
		Path extracted = Files.createDirectory(this.workDir.resolve("extracted"));
		Process tar = new ProcessBuilder("tar", "-xf", this.workDir.resolve(ARCHIVE).toString(), "-C", extracted.toString()).inheritIO().start();
		assertEquals(0, tar.waitFor());
		return extracted;
	}
}
