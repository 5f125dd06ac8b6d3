/*
 * Feeds four two-node rows through RankingIterator and checks that every row comes back, with the
 * rows headed by the node that leads three rows ordered before the single row of x.
 */
package org.semanticweb.jars2.reconrank.runtime;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;

public class RankingIteratorTest {
	static Node r(String s) {
		return new Resource("http://ex/" + s);
	}

	/** the same rows, those of the most linked nodes first */
	@Test
	public void ranksRows() {
		List<Node[]> in = Arrays.asList(new Node[] { r("x"), r("y") }, new Node[] { r("hub"), r("a") }, new Node[] { r("hub"), r("b") },
				new Node[] { r("hub"), r("c") });
		List<Node[]> out = new ArrayList<Node[]>();
		RankingIterator it = new RankingIterator(in.iterator());
		while (it.hasNext())
			out.add(it.next());
		assertEquals(4, out.size());
		// hub leads three rows and x only one, so hub's rows must come first and x's row must be
		// last, at index 3.
		assertEquals(r("hub"), out.get(0)[0]);
		assertEquals(r("x"), out.get(3)[0]);
	}
}
