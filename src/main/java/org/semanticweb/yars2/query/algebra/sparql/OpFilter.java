/*
 * Algebra node that applies one filter condition to one sub-operator. A filter list is folded into
 * a single operator first, and a new filter stacked on an existing filter can be merged into one
 * conjunction.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperatorList;
import org.semanticweb.yars2.query.algebra.filter.bool.And;

/**
 * Keeps the solutions for which the condition, a conjunction, holds.
 */
public class OpFilter extends UnaryOperator {
	private static final long serialVersionUID = 1L;
	FilterOperator _filter;

	public OpFilter(FilterOperatorList filters, Operator op){
		this(filters.toOperator(),op);
	}

	public OpFilter(FilterOperator filter, Operator op){
		this(filter,op,false);
	}

	/**
	 * With concat and an OpFilter child, both conditions become one over the child's child.
	 */
	public OpFilter(FilterOperator filter, Operator op, boolean concat){
		// The super call has to come first, so the child is chosen inline: with concat over an
		// OpFilter, this node skips that filter and sits on its child.
		super(concat && op instanceof OpFilter ? ((OpFilter)op).getSubOperator() : op);
		if(concat && op instanceof OpFilter)
			_filter=new And(((OpFilter)op).getFilter(),filter);
		else
			_filter=filter;
	}

	public FilterOperator getFilter(){
		return _filter;
	}

	public FilterOperatorList getFilterList(){
		return FilterOperatorList.toList(getFilter());
	}

	public String toString(){
		return "FILTER( "+_op+" , "+_filter+" )";
	}
}
