/*
 * Base for filter operators over exactly two sub-operators; only the list constructor checks the
 * count, throwing UnsupportedArgumentException when the list does not hold two entries.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;

/**
 * Represents an operator with two arguments.
 *
 */
public abstract class BinaryOperator extends FilterOperator {
	public BinaryOperator(){
		super();
	}
	
	public BinaryOperator(ArrayList<FilterOperator> args)throws UnsupportedArgumentException{
		super(args);
		if(_args.size()!=2)
			throw new UnsupportedArgumentException(getClass().getSimpleName()+" binary operator only accepts two arguments");
	}

	/**
	 * Two explicit arguments, so no count check is needed.
	 */
	public BinaryOperator(FilterOperator arg1, FilterOperator arg2) {
		super(arg1,arg2);
	}
}
