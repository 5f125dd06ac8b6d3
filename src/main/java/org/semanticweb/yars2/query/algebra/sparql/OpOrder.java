/*
 * Algebra node for ORDER BY over one sub-operator, holding its sort keys as an OrderConditionList.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;
import org.semanticweb.yars2.query.algebra.order.OrderCondition;
import org.semanticweb.yars2.query.algebra.order.OrderConditionList;

/**
 * Sorts the solutions by the ORDER BY keys.
 */
public class OpOrder extends UnaryOperator {
	private static final long serialVersionUID = 1L;
	OrderConditionList _order;

	public OpOrder(Operator op, ArrayList<OrderCondition> order){
		super(op);
		// A list that already is an OrderConditionList is reused; a plain list is wrapped in a new
		// one, so getOrderBy has a single type to return.
		_order=order instanceof OrderConditionList ? (OrderConditionList)order : new OrderConditionList(order);
	}

	public OrderConditionList getOrderBy(){
		return _order;
	}

	public String toString(){
		return "ORDER( "+_op+" , "+_order+" )";
	}
}
