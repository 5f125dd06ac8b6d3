/*
 * A filter whose condition is a RangeOperator. Both constructors pass straight to OpFilter,
 * getFilter casts the stored filter back to RangeOperator, and toString prefixes the OpFilter form
 * with RANGE.
 */
package org.semanticweb.yars2.query.algebra.yars2;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.sparql.OpFilter;

public class OpRange extends OpFilter {
	public OpRange(RangeOperator f,Operator op){
		super(f,op);
	}
	
	public OpRange(RangeOperator f,Operator op,boolean concat){
		super(f,op,concat);
	}
	
	public RangeOperator getFilter(){
		return (RangeOperator)super.getFilter();
	}
	
	public String toString(){
		return "RANGE"+super.toString();
	}
}
