/*
 * Tests whether the single evaluated filter argument is a blank node, returning TRUE for any BNode
 * and FALSE for literals, IRIs and everything else, without ever throwing.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class IsBlank extends UnaryOperator {
	
	public IsBlank() {
		super();
	}
	
	public IsBlank(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public IsBlank(FilterOperator arg) {
		super(arg);
	}

	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n = ns.get(0);
		
		// A null or unbound value is not a BNode, so it yields FALSE rather than an error.
		if(n instanceof BNode) {
			return BooleanLiteral.TRUE;	
		}
		else {
			return BooleanLiteral.FALSE;
		}
	}
}
