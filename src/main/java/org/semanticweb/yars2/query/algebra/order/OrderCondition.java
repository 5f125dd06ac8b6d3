package org.semanticweb.yars2.query.algebra.order;

import java.io.Serializable;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;

/**
 * One ORDER BY key: an expression (a Noop for a plain variable) and its direction.
 */
public class OrderCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	FilterOperator _expr;
	boolean _desc;

	public OrderCondition(FilterOperator expr, boolean desc){
		_expr=expr;
		_desc=desc;
	}

	public FilterOperator getExpression(){
		return _expr;
	}

	public boolean isDescending(){
		return _desc;
	}

	public ArrayList<Variable> getVariables(){
		return _expr.getVariables();
	}

	public String toString(){
		return (_desc?"DESC(":"ASC(")+_expr+")";
	}
}
