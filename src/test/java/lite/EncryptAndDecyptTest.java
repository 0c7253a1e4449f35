/*
 * Runs EncryptAndDecypt in a separate JVM. enc must turn hello into the Base64 text aGVsbG8= and
 * dec must turn that back, while an unknown word or a missing argument must print Wrong input.
 */
package lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptAndDecyptTest {

	@Test
	void encodedTextDecodesBack() throws Exception {
		ToolRun enc = ToolRun.of("lite.EncryptAndDecypt", "enc", "hello");
		assertEquals(0, enc.exitCode());
		assertTrue(enc.output().contains("Result=aGVsbG8="), enc.output());
		ToolRun dec = ToolRun.of("lite.EncryptAndDecypt", "dec", "aGVsbG8=");
		assertEquals(0, dec.exitCode());
		assertTrue(dec.output().contains("Result=hello"), dec.output());
	}

	@Test
	void wrongWordOrCountIsRefused() throws Exception {
		for (String[] args : new String[][] { { "lite.EncryptAndDecypt", "zip", "hello" }, { "lite.EncryptAndDecypt", "enc" } }) {
			ToolRun run = ToolRun.of(args);
			// Expects exit 400 cut to its low 8 bits, 144, as a Unix exit status keeps them.
			assertEquals(400 & 0xFF, run.exitCode());
			assertTrue(run.output().contains("Wrong input"), run.output());
		}
	}
}
