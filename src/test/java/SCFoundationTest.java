/*
 * Runs SCFoundation in its own JVM on a temporary folder, writes requests to its standard input
 * and checks standard output, standard error and the exit code.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the start as a user would, in its own process; needs a display (xvfb-run -a).
 */
class SCFoundationTest {

	@TempDir
	File dir;

	Process start(String input) throws Exception {
		// Starts the same java binary with the same class path as the test, so the child sees the
		// classes under test.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),
			"-cp",System.getProperty("java.class.path"),"SCFoundation",dir.getPath()).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin gives the child end of input, so it can finish and waitFor can return.
		p.getOutputStream().close();
		p.waitFor();
		return p;
	}

	@Test
	void answersRequestsFromStandardInput() throws Exception {
		Files.write(new File(dir,"eseai.txt").toPath(),"$EVNT(\"Event: OnBoot\")\nboot\n$RESP(\"hi\")\nyo\n".getBytes("SJIS"));
		// Requests use bare LF lines separated by blank lines, and the answers come back with
		// CRLF.
		Process p = start("GET Sentence SHIORI/2.0\nEvent: OnBoot\n\n\nGET Sentence SHIORI/2.0\nSentence: hi\n\n");
		assertEquals("SHIORI/2.0 200 OK\r\nSentence: boot\r\n\r\nSHIORI/2.0 200 OK\r\nSentence: yo\r\n\r\n",
			new String(p.getInputStream().readAllBytes()));
		assertEquals(0,p.exitValue());
	}

	@Test
	void aFolderNoModuleCanUseIsAnError() throws Exception {
		// An empty folder has no dictionary, so the child reports the error on standard error and
		// exits with 1.
		Process p = start("");
		assertEquals("No SHIORI module can use the folder "+dir.getPath(),new String(p.getErrorStream().readAllBytes()).trim());
		assertEquals(1,p.exitValue());
	}
}
