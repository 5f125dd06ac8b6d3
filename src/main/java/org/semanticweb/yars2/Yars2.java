package org.semanticweb.yars2;

import java.io.File;
import java.io.IOException;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.TypeRestriction;

/**
 * Settings shared by the index builders and the query service. The index arrays are parallel:
 * index i is stored as QUAD_INDEX_FILES[i] (.nqx, .idx, .spi), sorted in QUAD_INDEX_ORDER[i], and
 * partitioned by HASHED_BY[i] in a distributed build.
 */
public final class Yars2 {
	public static final String[] QUAD_INDEX_FILES = { "spoc", "pocs", "ocsp", "cspo" };

	public static final Element[][] QUAD_INDEX_ORDER = {
		{ Element.S, Element.P, Element.O, Element.C },
		{ Element.P, Element.O, Element.C, Element.S },
		{ Element.O, Element.C, Element.S, Element.P },
		{ Element.C, Element.S, Element.P, Element.O } };

	public static final Element[] HASHED_BY = { Element.S, Element.P, Element.O, Element.C };

	@SuppressWarnings("unchecked")
	public static final TypeRestriction[] ELEMENT_TYPE_RESTRICTIONS = {
		new TypeRestriction(Element.S, Resource.class, BNode.class),
		new TypeRestriction(Element.P, Resource.class),
		new TypeRestriction(Element.C, Resource.class, BNode.class) };

	public static final IndexPatternMatcher PATTERN_MATCHER = new IndexPatternMatcher(QUAD_INDEX_ORDER, HASHED_BY);

	/**
	 * True when the query service answers from a local index directory, false when it queries
	 * remote servers.
	 */
	public static boolean LOCAL = true;

	// rough heap cost of one node held in memory
	private static final long BYTES_PER_NODE = 300;

	private Yars2() {
	}

	/**
	 * Number of statements of the given length that fit in half the free heap. An unknown length
	 * (Integer.MIN_VALUE) counts as 4.
	 */
	public static int estimateMaxStatements(int stmtLength) {
		if (stmtLength == Integer.MIN_VALUE)
			stmtLength = 4;
		return (int) Math.max(1000, Math.min(Integer.MAX_VALUE, freeHeap() / 2 / (BYTES_PER_NODE * stmtLength)));
	}

	/**
	 * Number of nodes that fit in half the free heap.
	 */
	public static int estimateMaxNodes() {
		return estimateMaxStatements(1);
	}

	private static long freeHeap() {
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
	}

	/**
	 * Creates a new temporary folder and returns its path with a trailing separator.
	 */
	public static String initTempFolder() throws IOException {
		File f = File.createTempFile("yars2", "");
		f.delete();
		if (!f.mkdirs())
			throw new IOException("Cannot create temporary folder " + f);
		f.deleteOnExit();
		return f.getPath() + File.separator;
	}
}
