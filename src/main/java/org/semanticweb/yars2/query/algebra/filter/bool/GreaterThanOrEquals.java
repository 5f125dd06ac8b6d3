/*
 * Evaluates greater-than-or-equal between two evaluated filter arguments. executeOperation accepts
 * only literal pairs: identical terms give TRUE at once, plain literals compare by lexical string
 * order and numerics by value. Same-datatype booleans, strings and dateTimes have their own rules.
 * Mixed or unsupported datatypes and non-literal operands throw UnsupportedArgumentException, and
 * toString prints the operands joined by >=.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class GreaterThanOrEquals extends RangeOperator {
	
	public GreaterThanOrEquals() {
		super();
	}
	
	public GreaterThanOrEquals(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
	
	public GreaterThanOrEquals(FilterOperator arg1, FilterOperator arg2) {
		super(arg1,arg2);
	}
	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);
		
		// Only literals are ordered; anything else falls through to the exception at the end.
		if(n1 instanceof Literal && n2 instanceof Literal){
			Literal l1 = (Literal)n1;
			Literal l2 = (Literal)n2;
			
			Resource dt1 = l1.getDatatype();
			Resource dt2 = l2.getDatatype();
						
			// Note this also handles string literals
			if(n1.equals(n2)) {
				return BooleanLiteral.TRUE;
			}

			
			// Plain literal comparison
			if(dt1==null && dt2==null) {
				// Plain literals use String.compareTo on their data, so "ab" >= "a" is TRUE (a
				// proper prefix sorts first) and "A" >= "a" is FALSE (uppercase code units are
				// smaller).
				if(l1.getData().compareTo(l2.getData())>=0) {
					return BooleanLiteral.TRUE;
				} else {
					return BooleanLiteral.FALSE;
				}
			}
			else if(dt1==null || dt2==null) {
				// A plain literal paired with a datatyped one cannot be ordered, so the pair is
				// rejected instead of returning FALSE.
				throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +" where datatypes do not match and are not numeric.");
			}
			else { //datatyped
				// Check if they are numeric
				if(l1 instanceof NumericLiteral && l2 instanceof NumericLiteral){
					// Numerics are compared by value ahead of the datatype-equality check, so
					// numeric literals of different datatypes are still comparable.
					NumericLiteral nl1 = (NumericLiteral)l1;
					NumericLiteral nl2 = (NumericLiteral)l2;
					if(nl1.compareTo(nl2)>=0) {
						return BooleanLiteral.TRUE;
					} else {
						return BooleanLiteral.FALSE;
					}
				}
				
				// Check if they have the same datatype
				if(!dt1.equals(dt2)){
					throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +" where datatypes do not match and are not numeric.");
				} else { // Same datatype
					if(l1 instanceof BooleanLiteral) {
						// Only false >= true fails; true against either value, and false against
						// false, give TRUE.
						if(((BooleanLiteral)l1).toBoolean() || !((BooleanLiteral)l2).toBoolean()) {
							return BooleanLiteral.TRUE;
						} else {
							return BooleanLiteral.FALSE;
						}
					}
					else if(dt1.equals(STRING) || dt1.equals(DATETIME)){					
						// Strings and dateTimes are ordered by the raw text of their data rather
						// than by a parsed value.
						if(l1.getData().compareTo(l2.getData())>=0) {
							return BooleanLiteral.TRUE;
						} else {
							return BooleanLiteral.FALSE;
						}					
					}
					else {
						throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +". Datatypes not supported.");
					}
				}
			}
		}
		else {
			// Non-literal operands raise an exception that names both node classes.
			throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on " + n1.getClass().getSimpleName() + " " + n2.getClass().getSimpleName() +" arguments.");
		}
	}
	
	public String toString(){
		return "( " + _args.get(0)+ " >= " +_args.get(1)+ " )";
	}
}
