package org.semanticweb.yars2.query.iter.local;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Projects to the mask, then drops repeated rows.
 */
public class ProjectDistinctIterator extends DistinctIterator {
	public ProjectDistinctIterator(QueryIterator in, Variable[] mask) {
		super(new ProjectIterator(in, mask));
	}
}
