package org.semanticweb.yars2.index;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * The node classes that can occur at one element of a statement. A lookup key holding another
 * class at that element cannot match anything.
 */
public class TypeRestriction {
	private Element _element;
	private Class<? extends Node>[] _allowed;

	public TypeRestriction(Element element, Class<? extends Node>... allowed) {
		_element = element;
		_allowed = allowed;
	}

	/**
	 * True if some key[j] has a class never found at order[j], so the lookup gives no results.
	 */
	public static boolean restricted(TypeRestriction[] r, Element[] order, Node[] key) {
		for (int j = 0; j < key.length && j < order.length; j++) {
			for (TypeRestriction tr : r) {
				if (tr._element == order[j] && !tr.allows(key[j]))
					return true;
			}
		}
		return false;
	}

	private boolean allows(Node n) {
		for (Class<? extends Node> c : _allowed) {
			if (c.isInstance(n))
				return true;
		}
		return false;
	}
}
