/*
 * Binary operator base with no extra behaviour; constructors pass straight through to
 * BinaryOperator.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;

public abstract class RangeOperator extends BinaryOperator{
	public RangeOperator(){
		super();
	}
	
	public RangeOperator(ArrayList<FilterOperator> args)throws UnsupportedArgumentException{
		super(args);
	}

	public RangeOperator(FilterOperator arg1, FilterOperator arg2) {
		super(arg1,arg2);
	}
}
