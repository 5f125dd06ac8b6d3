package org.semanticweb.yars2.query.iter;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;

/**
 * Iterator over result rows, each aligned with getMask(); an unbound value is an Unbound node. On
 * the right side of a join the iterator yields nothing until reset(joinVals) gives the values of
 * getJoinVars().
 */
public abstract class QueryIterator implements Iterator<Node[]> {
	public abstract Variable[] getMask();

	public Variable[] getJoinVars() {
		return new Variable[0];
	}

	public void reset(Node[] joinVals) throws IOException {
	}

	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
}
