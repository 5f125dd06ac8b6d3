/*
 * Decides equality of two evaluated filter arguments. executeOperation first accepts any pair that
 * Node.equals finds equal. For literals it then compares numerics by value and rejects mixed or
 * unsupported datatypes with UnsupportedArgumentException. Every other unequal pair gives FALSE,
 * and toString prints the operands joined by =.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.query.algebra.filter.BinaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Equals extends BinaryOperator {
	
	public Equals(){
		super();
	}
	
	public Equals(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);	
	}
		
	public Equals(FilterOperator arg1, FilterOperator arg2) {
		super(arg1,arg2);
	}
	
	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);
		
		// Identical terms of any node kind short-circuit to TRUE, so the branches below only see
		// pairs that Node.equals already found different.
		if(n1.equals(n2)) {
			return BooleanLiteral.TRUE;
		}
		
		if(n1 instanceof Literal && n2 instanceof Literal){
			Literal l1 = (Literal)n1;
			Literal l2 = (Literal)n2;
			
			Resource dt1 = l1.getDatatype();
			Resource dt2 = l2.getDatatype();
			
			// Plain literal equality
			if(dt1==null && dt2==null) {
				// Two plain literals that reach here differ as terms, so they are unequal.
				return BooleanLiteral.FALSE;
			}
			else if(dt1==null || dt2==null) {
				throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +" where datatypes do not match and are not numeric.");
			}
			else { //datatyped
				// Check if they are numeric
				if(l1 instanceof NumericLiteral && l2 instanceof NumericLiteral){
					// NumericLiteral.compareTo returning 0 counts as equal, so numerics whose
					// terms differ, even across numeric datatypes, can still give TRUE.
					NumericLiteral nl1 = (NumericLiteral)l1;
					NumericLiteral nl2 = (NumericLiteral)l2;
					if(nl1.compareTo(nl2)==0) {
						return BooleanLiteral.TRUE;
					} else {
						return BooleanLiteral.FALSE;
					}
				}
				
				// Check if they have the same datatype
				if(!dt1.equals(dt2)){
					throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +" where datatypes do not match and are not numeric.");
				} else { // Same datatype
					// For booleans, strings and dateTimes sharing a datatype, term equality was
					// already tested at the top, so reaching here means unequal.
					if(l1 instanceof BooleanLiteral) {
						return BooleanLiteral.FALSE;
					}
					else if(dt1.equals(STRING) || dt1.equals(DATETIME)){					
						return BooleanLiteral.FALSE;
					}
					else {
						throw new UnsupportedArgumentException("Cannot perform " + this.getClass().getSimpleName() + " operation on literals " + n1 + " " + n2 +". Datatypes not supported.");
					}
				}
			}
		}
		else {
			// Non-literal pairs such as IRIs or blank nodes that failed Node.equals are treated as
			// unequal rather than as an error.
			return BooleanLiteral.FALSE;
		}
	}
	
	public String toString(){
		return "( " + _args.get(0)+ " = " +_args.get(1)+ " )";
	}
}
