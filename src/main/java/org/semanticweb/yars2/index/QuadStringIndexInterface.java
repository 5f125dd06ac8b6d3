package org.semanticweb.yars2.index;

import java.io.IOException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;

/**
 * One sorted quad index: lookups by key prefix or by range, statements given in index order.
 */
public interface QuadStringIndexInterface {
	public NodeArrayIterator getRangeIterator(Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc, Variable[] mask) throws IOException;

	/**
	 * @param stmt statement in index order
	 */
	public void add(Node[] stmt);

	public void remove(Node[] stmt);
}
