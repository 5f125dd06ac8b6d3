package org.semanticweb.yars2.index;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;

/**
 * Decides which index order (and so which hash partition) can answer a quad pattern. An index can
 * answer a pattern when the pattern's bound positions (constants and join literals) are a prefix
 * of its order.
 */
public class IndexPatternMatcher {
	/**
	 * Statement positions, declared in quad order: ordinal() is the position in a quad.
	 */
	public static enum Element {
		S, P, O, C;

		/**
		 * "spoc" gives {S,P,O,C}.
		 */
		public static Element[] fromString(String s) {
			Element[] els = new Element[s.length()];
			for (int i = 0; i < els.length; i++)
				els[i] = Element.valueOf(s.substring(i, i + 1).toUpperCase());
			return els;
		}

		/**
		 * Index of the first e in els, -1 if absent.
		 */
		public static int firstIndexOf(Element e, Element[] els) {
			for (int i = 0; i < els.length; i++)
				if (els[i] == e)
					return i;
			return -1;
		}

		public static boolean equals(Element[] a, Element[] b) {
			return java.util.Arrays.equals(a, b);
		}

		/**
		 * Element of the first position of q holding n, or n's join literal; null if none.
		 */
		public static Element firstElement(Quad q, Node n) {
			Node[] na = q.toArray();
			Node jl = (n instanceof Variable) ? ((Variable) n).toJoinLiteral() : null;
			for (int i = 0; i < na.length; i++)
				if (na[i].equals(n) || na[i].equals(jl))
					return values()[i];
			return null;
		}
	}

	private Element[][] _orders;
	private Element[] _hashedBy;

	public IndexPatternMatcher(Element[][] orders, Element[] hashedBy) {
		_orders = orders;
		_hashedBy = hashedBy;
	}

	public boolean isAnswerable(Quad q, Element e) {
		return isAnswerable(q, null, e);
	}

	/**
	 * True if an index hashed by e has the bound positions of q as a prefix of its order, followed
	 * by the position of the range variable r (if r is not null).
	 */
	public boolean isAnswerable(Quad q, Variable r, Element e) {
		for (int i = 0; i < _orders.length; i++)
			if (_hashedBy[i] == e && fits(q, r, _orders[i]))
				return true;
		return false;
	}

	/**
	 * Partition element of the index that answers q; if no order fits exactly, that of the index
	 * with the longest bound prefix (the rest is then filtered).
	 */
	public Element getHashedBy(Quad q) throws UnsupportedIndexException {
		int best = -1, bestLen = -1;
		for (int i = 0; i < _orders.length; i++) {
			int len = boundPrefix(q, _orders[i]);
			if (len > bestLen) {
				best = i;
				bestLen = len;
			}
		}
		if (best == -1)
			throw new UnsupportedIndexException("No index for " + q);
		return _hashedBy[best];
	}

	/**
	 * Partition element of the first index whose order has the bound positions of q as a prefix,
	 * then the range variable r.
	 */
	public Element getHashedBy(Quad q, Variable r) throws UnsupportedIndexException {
		for (int i = 0; i < _orders.length; i++)
			if (fits(q, r, _orders[i]))
				return _hashedBy[i];
		throw new UnsupportedIndexException("No index for " + q + " with range on " + r);
	}

	private static boolean fits(Quad q, Variable r, Element[] order) {
		Node[] na = q.toArray();
		int bound = 0;
		for (Node n : na)
			if (!(n instanceof Variable))
				bound++;
		int len = boundPrefix(q, order);
		if (len != bound)
			return false;
		if (r == null)
			return true;
		return len < order.length && r.equals(na[order[len].ordinal()]);
	}

	private static int boundPrefix(Quad q, Element[] order) {
		Node[] na = q.toArray();
		int len = 0;
		while (len < order.length && !(na[order[len].ordinal()] instanceof Variable))
			len++;
		return len;
	}
}
