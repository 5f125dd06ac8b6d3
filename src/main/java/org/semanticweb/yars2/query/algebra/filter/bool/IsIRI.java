/*
 * Tests whether the single evaluated filter argument is an IRI, returning TRUE for any Resource
 * node and FALSE for literals, blank nodes and everything else, without throwing.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class IsIRI extends UnaryOperator {

	public IsIRI() {
		super();
	}
	
	public IsIRI(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public IsIRI(FilterOperator arg) {
		super(arg);
	}
	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n = ns.get(0);
		
		// A null value fails instanceof, so an unbound argument yields FALSE rather than an
		// exception.
		if(n instanceof Resource) {
			return BooleanLiteral.TRUE;	
		}
		else {
			return BooleanLiteral.FALSE;
		}
	}
}
