package org.semanticweb.yars2.rmi;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;

/**
 * The valuations sent with a remote join. The server answers one group per element in iteration
 * order, which the client pairs with its own list of left rows, so insertion order and duplicates
 * are kept.
 */
public class CompressedNodeArrayTreeSet extends ArrayList<Node[]> {
	private static final long serialVersionUID = 1L;
}
