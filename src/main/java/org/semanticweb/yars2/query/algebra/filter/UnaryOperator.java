/*
 * Base for filter operators over a single argument; only the list constructor checks the count,
 * throwing UnsupportedArgumentException unless exactly one entry is given.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;

public abstract class UnaryOperator extends FilterOperator {
	public UnaryOperator(){
		super();
	}
	
	public UnaryOperator(ArrayList<FilterOperator> args)throws UnsupportedArgumentException{
		super(args);
		if(_args.size()!=1)
			throw new UnsupportedArgumentException(getClass().getSimpleName()+" unary operator only accepts one variable argument");
	}

	public UnaryOperator(FilterOperator arg) {
		super(arg);
	}
}
