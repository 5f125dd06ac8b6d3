/*
 * Evaluates a logical conjunction of two already-evaluated filter arguments. executeOperation
 * reduces each literal argument to its effective boolean value. It returns FALSE as soon as either
 * side is false, TRUE when both sides reduce, and otherwise throws UnsupportedArgumentException.
 * toString renders the two operand expressions joined by &&.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.LogicalOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class And extends LogicalOperator {
	
	public And() {
		super();
	}
	
	public And(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}
	
	public And(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);
		
		// Only literals can be reduced to a boolean here; any other node kind on either side is
		// rejected below, even if the other side is false.
		if(n1 instanceof Literal && n2 instanceof Literal){
			Literal l1,l2;
			
			// A ParseException becomes null instead of propagating, so that the other operand
			// still gets a chance to decide the result.
			try {
				l1 = BooleanLiteral.getEffectiveBooleanLit((Literal)n1);
			} catch (ParseException pe) {
				l1 = null;
			}
			
			try {
				l2 = BooleanLiteral.getEffectiveBooleanLit((Literal)n2);
			} catch (ParseException pe) {
				l2 = null;
			}

			// A false side decides the result even when the other side failed to reduce (null), so
			// false paired with an unparsable literal gives FALSE rather than an error.
			if(l1!=null && l1.equals(BooleanLiteral.FALSE)) return BooleanLiteral.FALSE;
			if(l2!=null && l2.equals(BooleanLiteral.FALSE)) return BooleanLiteral.FALSE;
			// Both sides reduced and neither is false, so both are true.
			if(l1!=null && l2!=null) return BooleanLiteral.TRUE;
			throw new UnsupportedArgumentException("Invalid boolean arguments for OR operator " + n1.toN3() + " " + n2.toN3());
		}
		else {
			throw new UnsupportedArgumentException("Cannot perform And operation on " + n1.getClass().getSimpleName() + " " + n2.getClass().getSimpleName() +" arguments.");
		}
	}
	
	public String toString(){
		return "( " +_args.get(0)+ " && " +_args.get(1)+ " )";
	}
}
