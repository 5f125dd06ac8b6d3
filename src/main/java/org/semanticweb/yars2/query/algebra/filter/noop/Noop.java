/*
 * Wraps one node as a filter operator: a constant evaluates to itself, while a variable is
 * recorded in the inherited variable list and evaluates to the single value supplied for it.
 */
package org.semanticweb.yars2.query.algebra.filter.noop;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Noop extends UnaryOperator {
	Node _n;

	public Noop(Node n) {
		if (n instanceof Variable) {
			_vars.add((Variable) n);
		}
		_n = n;
	}

	/**
	 * Returns the supplied value only when the node is a variable and exactly one value arrives;
	 * otherwise the stored node comes back unchanged.
	 */
	public Node executeOperation(Node[] ns) throws UnsupportedArgumentException {
		if (_n instanceof Variable && ns.length == 1) {
			return ns[0];
		}
		return _n;
	}

	@Override
	public Node executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		if (_n instanceof Variable && ns.size() == 1) {
			return ns.get(0);
		}
		return _n;
	}
	
	@Override
	public Node evaluate(Node[] ns) throws UnsupportedArgumentException {
		return executeOperation(ns);
	}

	@Override
	public Node evaluate(ArrayList<Node> ns) throws UnsupportedArgumentException {
		return executeOperation(ns);
	}
	
	public Node getNode() {
		return _n;
	}

	@Override
	public String toString() {
		return _n.toN3();
	}

}
