/*
 * Tests whether a filter argument carries a value. executeOperation returns FALSE when the single
 * evaluated node is null, a Variable or an Unbound, and TRUE for any other node, without ever
 * throwing.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Bound extends UnaryOperator {
	
	public Bound() {
		super();
	}
	
	public Bound(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public Bound(FilterOperator arg) {
		super(arg);
	}

	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n = ns.get(0);
		
		// Null, a still-unresolved Variable and an Unbound marker all count as having no binding;
		// the three branches are separate but give the same answer.
		if(n==null) {
			return BooleanLiteral.FALSE;
		} else if (n instanceof Variable) {
			return BooleanLiteral.FALSE;
		} else if (n instanceof Unbound) {
			return BooleanLiteral.FALSE;
		} else {
			return BooleanLiteral.TRUE;
		}
	}
}
