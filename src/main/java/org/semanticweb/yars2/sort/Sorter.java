package org.semanticweb.yars2.sort;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

/**
 * External merge sort of statements in NodeComparator.NC order. Batches that fit in memory are
 * sorted and spilled as runs to a folder made inside tmpDir, then merged; exact duplicates are
 * dropped. The output is marked sorted.
 */
public class Sorter {
	/**
	 * Sorts a block file; its header (order, flags, comment) is copied to the output.
	 */
	public static void sort(String tmpDir, NodeBlockInputStream in, NodeBlockOutputStream out)
	throws IOException, ParseException {
		sort(tmpDir, in, out, Yars2.estimateMaxStatements(in.getStatementLength()));
	}
	
	public static void sort(String tmpDir, NodeBlockInputStream in, NodeBlockOutputStream out, int maxInMemory)
	throws IOException, ParseException {
		out.copyHeader(in.getHeader());
		sort(tmpDir, new QuadStringScanIterator(in), out, maxInMemory);
	}
	
	public static void sort(String tmpDir, Iterator<Node[]> in, NodeBlockOutputStream out)
	throws IOException, ParseException {
		sort(tmpDir, in, out, Yars2.estimateMaxStatements(Integer.MIN_VALUE));
	}
	
	private static void sort(String tmpDir, Iterator<Node[]> in, NodeBlockOutputStream out, int maxInMemory)
	throws IOException {
		out.setSorted(true);
		write(new SortIterator(in, tmpDir, maxInMemory), out);
	}
	
	/**
	 * Merges sorted block files into one, dropping exact duplicates; the first input's header is
	 * copied to the output.
	 */
	@SuppressWarnings("unchecked")
	public static void merge(NodeBlockInputStream[] in, NodeBlockOutputStream out)
	throws IOException, ParseException {
		Iterator<Node[]>[] its = new Iterator[in.length];
		for (int i=0; i<in.length; i++)
			its[i] = new QuadStringScanIterator(in[i]);
		if (in.length>0)
			out.copyHeader(in[0].getHeader());
		out.setSorted(true);
		write(new MergeSortIterator(its), out);
	}
	
	private static void write(Iterator<Node[]> it, NodeBlockOutputStream out) throws IOException {
		while (it.hasNext())
			out.write(it.next());
	}
}
