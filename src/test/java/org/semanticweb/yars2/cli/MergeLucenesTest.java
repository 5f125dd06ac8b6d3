/*
 * Builds two single-statement indexes with BuildIndexTest.build and merges their Lucene folders
 * into a new target with MergeLucenes.main. It then checks that each term still finds exactly one
 * hit, its own subject, in the merged index.
 */
package org.semanticweb.yars2.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeLucenesTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	@Test
	public void mergeLucenes() throws Exception {
		String a = BuildIndexTest.build(_tmp.newFolder("a"), "<http://ex/a> <http://ex/name> \"alpha\" <http://ex/g> .\n");
		String b = BuildIndexTest.build(_tmp.newFolder("b"), "<http://ex/b> <http://ex/name> \"beta\" <http://ex/g> .\n");
		String target = new File(_tmp.getRoot(), "merged").getPath() + "/";
		
		// The target path comes first, followed by each source Lucene folder.
		MergeLucenes.main(new String[] { target, a + "lucene/", b + "lucene/" });
		
		assertEquals("1 <http://ex/a>", BuildIndexTest.search(target, "alpha"));
		assertEquals("1 <http://ex/b>", BuildIndexTest.search(target, "beta"));
	}
}
