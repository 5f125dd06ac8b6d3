/*
 * Checks the index rules: how Reorder masks move rows between the quad index orders, which index
 * order answers a quad pattern, which node types each key position may hold, and whether lookups
 * on built index files find exactly the matching rows. build runs BuildIndex without the keyword
 * index, optionally loads every index into a CompleteQuadIndex, and opens one named index as a
 * disk QuadStringIndex with its sparse lookup. data makes n statements that share one subject and
 * predicate and have the literal objects 0 to n-1.
 */
package org.semanticweb.yars2.index;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.BuildIndex;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringIndex;
import org.semanticweb.yars2.index.disk.QuadStringSampleIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThan;
import org.semanticweb.yars2.query.algebra.filter.noop.Noop;

public class IndexRulesTest {
	static final Resource R = new Resource("http://ex.org/r");
	static final Variable X = new Variable("x"), Y = new Variable("y"), Z = new Variable("z"), W = new Variable("w");

	@Test
	public void reorderFollowsTheRotationCycle() {
		// each index order is the previous one rotated by mask 1230, as SplitReorder's usage says
		for (int i = 0; i < 4; i++) {
			// (i + 1) % 4 wraps the last order back to the first, so all four steps of the cycle
			// are checked.
			Element[] from = Yars2.QUAD_INDEX_ORDER[i], to = Yars2.QUAD_INDEX_ORDER[(i + 1) % 4];
			assertArrayEquals(Reorder.getMask("1230"), Reorder.getReorder(from, to));
			assertArrayEquals(Element.fromString(Yars2.QUAD_INDEX_FILES[i]), from);
		}
		Node[] in = { new Resource("s"), new Resource("p"), new Resource("o"), new Resource("c") };
		// Mask 3102 takes input positions 3, 1, 0 and 2, so s, p, o, c becomes c, p, s, o.
		Node[] out = Reorder.reorder(in, Reorder.getMask("3102"));
		assertArrayEquals(new Node[] { in[3], in[1], in[0], in[2] }, out);
		// reorder leaves its input array unchanged.
		assertEquals(new Resource("s"), in[0]);
		assertArrayEquals(in, Reorder.reorder(out, Reorder.getReorder(Element.fromString("cpso"), Element.fromString("spoc"))));
	}

	@Test
	public void patternsAreAnsweredByBoundPrefixes() throws UnsupportedIndexException {
		IndexPatternMatcher pm = Yars2.PATTERN_MATCHER;
		Quad sp = new Quad(R, R, X, Y);
		assertTrue(pm.isAnswerable(sp, Element.S));
		// s and p are both bound. The order that starts with s has them as its first two keys; in
		// the order that starts with p, the bound s comes last, behind the unbound o and c.
		assertFalse(pm.isAnswerable(sp, Element.P));
		assertEquals(Element.S, pm.getHashedBy(sp));
		// a join literal counts as bound
		Quad oc = new Quad(X, Y, Z.toJoinLiteral(), R);
		assertTrue(pm.isAnswerable(oc, Element.O));
		assertEquals(Element.O, pm.getHashedBy(oc));
		// range variable right after the bound prefix
		assertTrue(pm.isAnswerable(new Quad(X, R, Y, Z), Y, Element.P));
		// With nothing bound, a range on the object is served by the order that starts with o.
		assertEquals(Element.O, pm.getHashedBy(new Quad(X, Y, Z, W), Z));
		// s and o bound: no rotation has them as a prefix
		Quad so = new Quad(R, X, R, Y);
		assertFalse(pm.isAnswerable(so, Element.S) || pm.isAnswerable(so, Element.O));
		// Only a non-null answer is required when s and o are bound.
		assertNotNull(pm.getHashedBy(so));
		try {
			// A bound s with a range on c has no index order to serve it, so getHashedBy must
			// throw.
			pm.getHashedBy(new Quad(R, X, Y, Z), Z);
			fail("range on c after s has no index");
		} catch (UnsupportedIndexException e) {
		}
		// firstElement gives the position where a node first occurs in the quad, or null when it
		// does not occur.
		assertEquals(Element.O, Element.firstElement(oc, Z));
		assertEquals(Element.C, Element.firstElement(oc, R));
		assertNull(Element.firstElement(oc, W));
	}

	@Test
	public void typeRestrictionsRuleOutImpossibleKeys() {
		Element[] ocsp = Yars2.QUAD_INDEX_ORDER[2];
		TypeRestriction[] tr = Yars2.ELEMENT_TYPE_RESTRICTIONS;
		// In ocsp order a key gives o, c, s: a literal object with a URI context and a blank
		// subject is allowed, while a literal in the s slot is restricted. A blank node as the
		// first key of QUAD_INDEX_ORDER[1] is restricted too.
		assertFalse(TypeRestriction.restricted(tr, ocsp, new Node[] { new Literal("l"), R, new BNode("b") }));
		assertTrue(TypeRestriction.restricted(tr, ocsp, new Node[] { R, R, new Literal("l") }));
		assertTrue(TypeRestriction.restricted(tr, Yars2.QUAD_INDEX_ORDER[1], new Node[] { new BNode("b") }));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** BuildIndex over the data; the disk index of the given file name */
	QuadStringIndex build(String data, String name, CompleteQuadIndex cqi) throws Exception {
		File dir = tmp.newFolder();
		FileWriter w = new FileWriter(new File(dir, "data.nq"));
		w.write(data);
		w.close();
		BuildIndex.main(new String[] { "-i", dir + "/data.nq", "-o", dir.getPath(), "-k" });
		// cqi may be null, and then only the single named index is opened.
		for (int i = 0; cqi != null && i < Yars2.QUAD_INDEX_FILES.length; i++)
			cqi.put(i, new org.semanticweb.yars2.index.combined.QuadStringIndex(new NodeBlockInputStream(dir + "/" + Yars2.QUAD_INDEX_FILES[i] + ".idx"),
					new FileInputStream(dir + "/" + Yars2.QUAD_INDEX_FILES[i] + ".spi")));
		FileInputStream spi = new FileInputStream(dir + "/" + name + ".spi");
		QuadStringIndex qsi = new QuadStringIndex(new NodeBlockInputStream(dir + "/" + name + ".idx"), new SparseIndex(spi));
		spi.close();
		return qsi;
	}

	static String data(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append("<http://ex/" + s + "> <http://ex/p> \"" + i + "\" <http://ex/g> .\n");
		return b.toString();
	}

	@Test
	public void emptyRangeFindsNothing() throws Exception {
		CompleteQuadIndex cqi = new CompleteQuadIndex();
		QuadStringIndex pocs = build(data("a", 10), "pocs", cqi);
		Resource p = new Resource("http://ex/p");
		Literal five = new Literal("5");
		ArrayList<RangeOperator> r = new ArrayList<RangeOperator>();
		// y >= 5 and y < 5 together admit no value, so the range iterator over the complete index
		// must be empty.
		r.add(new GreaterThanOrEquals(new Noop(Y), new Noop(five)));
		r.add(new LessThan(new Noop(Y), new Noop(five)));
		assertFalse(cqi.getQuadStringRangeIterator(new Quad(X, p, Y, Z), r).hasNext());
		// The same empty range, run directly on pocs: prefix p, lower bound (p, 5) inclusive and
		// upper bound (p, 5) exclusive. reset must return false.
		NodeArrayIterator it = pocs.getRangeIterator(new Node[] { p }, new Node[] { p, five }, true, new Node[] { p, five }, false, null);
		assertFalse(it.reset());
	}

	static int count(NodeArrayIterator it) {
		int n = 0;
		// Counting consumes the iterator by calling next until hasNext is false.
		for (; it.hasNext(); n++)
			it.next();
		return n;
	}

	/** matches of b start in the block after the one tried first and run over two more */
	@Test
	public void lookupsFindEveryMatch() throws Exception {
		CompleteQuadIndex cqi = new CompleteQuadIndex();
		// a's 1024 rows sort before b's 2100 rows in spoc order.
		QuadStringIndex spoc = build(data("a", 1024) + data("b", 2100), "spoc", cqi);
		Resource b = new Resource("http://ex/b");
		assertEquals(2100, count(cqi.getQuadStringIterator(new Quad(b, X, Y, Z))));
		// The sample iterator is created through an empty anonymous subclass. A lookup on the
		// prefix b must return all 2100 rows.
		assertEquals(2100, count(new QuadStringSampleIterator(spoc, new Node[] { b }, null) {}));
		// A subject absent from the index yields nothing, and so does any lookup in an index built
		// from empty data.
		assertFalse(new QuadStringSampleIterator(spoc, new Node[] { new Resource("http://ex/0") }, null) {}.hasNext());
		assertFalse(new QuadStringSampleIterator(build("", "spoc", null), new Node[] { R }, null) {}.hasNext());
	}
}
