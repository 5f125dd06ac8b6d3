/*
 * Runs SAORTest.main with standard output captured and expects five lines of null; afterwards it
 * deletes files named dir.* in test, and removes test only if it created it.
 */
package jdbm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class SAORTestTest {
	@Test
	public void printsNullFiveTimes() throws Exception {
		// the program opens test/dir under the working folder
		File dir = new File("test");
		boolean made = dir.mkdir();
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			SAORTest.main(new String[0]);
		} finally {
			System.setOut(out);
			for (File f : dir.listFiles())
				if (f.getName().startsWith("dir."))
					f.delete();
			if (made)
				dir.delete();
		}
		// Carriage returns are dropped so Windows line endings match.
		assertEquals("null\nnull\nnull\nnull\nnull\n", b.toString().replace("\r", ""));
	}
}
