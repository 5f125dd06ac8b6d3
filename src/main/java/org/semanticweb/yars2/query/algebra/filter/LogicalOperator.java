/*
 * Binary operator base that adds nothing; the two-argument check of the list constructor comes
 * from BinaryOperator.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;

public abstract class LogicalOperator extends BinaryOperator {
	public LogicalOperator(){
		super();
	}
	
	public LogicalOperator(ArrayList<FilterOperator> args)throws UnsupportedArgumentException{
		super(args);
	}

	public LogicalOperator(FilterOperator arg1, FilterOperator arg2) {
		super(arg1,arg2);
	}
}
