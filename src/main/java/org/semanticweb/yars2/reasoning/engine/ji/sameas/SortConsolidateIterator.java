/*
 * Statements are consolidated to their pivots first and the rewritten stream is then handed to the
 * sort, because replacing position 0 can break the order the input arrived in.
 */
package org.semanticweb.yars2.reasoning.engine.ji.sameas;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.sort.SortIterator;

/**
 * A ConsolidationIterator whose output is sorted again, without duplicates.
 */
public class SortConsolidateIterator extends SortIterator {
	
	public SortConsolidateIterator(Iterator<Node[]> in, Iterator<Node[]> sameAsIndex, boolean skipSameAs)
			throws IOException, ParseException {
		super(new ConsolidationIterator(in, sameAsIndex, skipSameAs));
	}
}
