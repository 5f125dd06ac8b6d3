/*
 * Algebra node for OPTIONAL: a left join of two operators with an optional filter list. Its
 * variables come from the left side and then the right side, merged through unique, and its join
 * variables default to the shared ones from OpJoin.shared.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperatorList;

/**
 * OPTIONAL: every left solution, extended by the compatible right ones where the condition (may
 * be null) holds.
 */
public class OpLeftJoin extends Operator {
	private static final long serialVersionUID = 1L;
	Operator _left, _right;
	ArrayList<Variable> _join;
	FilterOperatorList _filter;

	public OpLeftJoin(Operator left, Operator right){
		this(left,right,OpJoin.shared(left,right));
	}

	public OpLeftJoin(Operator left, Operator right, FilterOperatorList filter){
		// Delegates to the two-argument constructor, which sets the sides, join variables and
		// variables, and then stores the filter; the other constructors leave _filter null.
		this(left,right);
		_filter=filter;
	}

	public OpLeftJoin(Operator left, Operator right, ArrayList<Variable> joinVars){
		_left=left;
		_right=right;
		_join=joinVars;
		_vars=unique(unique(new ArrayList<Variable>(),left.getVariables()),right.getVariables());
	}

	public Operator getLeftOperator(){
		return _left;
	}

	public Operator getRightOperator(){
		return _right;
	}

	public ArrayList<Variable> getJoinVars(){
		return _join;
	}

	public FilterOperatorList getFilterOperator(){
		return _filter;
	}

	public String toString(){
		if(_filter==null)
			return "LEFTJOIN( "+_left+" , "+_right+" )";
		// The filter list is printed folded into a single operator.
		return "LEFTJOIN( "+_left+" , "+_right+" , "+_filter.toOperator()+" )";
	}
}
