/*
 * Tests whether the single evaluated filter argument is a literal, returning TRUE for any Literal,
 * including its typed subclasses, and FALSE for IRIs, blank nodes and everything else.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class IsLiteral extends UnaryOperator {
	
	public IsLiteral() {
		super();
	}
	
	public IsLiteral(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public IsLiteral(FilterOperator arg) {
		super(arg);
	}
	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n = ns.get(0);
		
		// A null value fails instanceof, so an unbound argument yields FALSE rather than an
		// exception.
		if(n instanceof Literal) {
			return BooleanLiteral.TRUE;	
		}
		else {
			return BooleanLiteral.FALSE;
		}
	}
}
