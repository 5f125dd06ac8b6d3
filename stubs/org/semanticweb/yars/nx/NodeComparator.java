// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders statements node by node. NC breaks a tie on the common prefix by
 * length (the shorter first); NC_VAR and the no-argument comparator compare
 * the common prefix only, so a key matches every statement it starts.
 */
public class NodeComparator implements Comparator<Node[]>, Serializable {
	private static final long serialVersionUID = 1L;

	public static final NodeComparator NC = new NodeComparator(false);
	public static final NodeComparator NC_VAR = new NodeComparator(true);

	private final boolean _prefix;

	public NodeComparator() {
		this(true);
	}

	public NodeComparator(boolean prefix) {
		_prefix = prefix;
	}

	public int compare(Node[] a, Node[] b) {
		int l = Math.min(a.length, b.length);
		for (int i = 0; i < l; i++) {
			int c = a[i].compareTo(b[i]);
			if (c != 0)
				return c;
		}
		return _prefix ? 0 : a.length - b.length;
	}

	public boolean equals(Node[] a, Node[] b) {
		return compare(a, b) == 0;
	}
}
