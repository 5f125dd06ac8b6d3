package org.semanticweb.yars2.index;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;

/**
 * Iterator over the statements of an index that match a lookup key, in index order. Join literals
 * in the key are filled in by reset(joinVals), values in getJoinVars() order.
 */
public interface NodeArrayIterator extends Iterator<Node[]> {
	public boolean reset(Node[] joinVals) throws IOException;

	public boolean reset() throws IOException;

	public Variable[] getJoinVars();

	/**
	 * @return per statement position (index order) the variable it binds, null for a constant
	 */
	public Variable[] getMask();

	public Node[] getKey();
}
