package org.semanticweb.yars2.query.algebra.order;

import java.util.ArrayList;
import java.util.Collection;

import org.semanticweb.yars.nx.Variable;

/**
 * The ORDER BY keys of a query, most significant first.
 */
public class OrderConditionList extends ArrayList<OrderCondition> {
	private static final long serialVersionUID = 1L;

	public OrderConditionList(Collection<OrderCondition> ocs){
		super(ocs);
	}

	public ArrayList<OrderCondition> getOrderConditions(){
		return this;
	}

	/**
	 * The variables of all keys, each once.
	 */
	public ArrayList<Variable> getVariables(){
		ArrayList<Variable> vars=new ArrayList<Variable>();
		for(OrderCondition oc:this)
			for(Variable v:oc.getVariables())
				if(!vars.contains(v))
					vars.add(v);
		return vars;
	}

	public String toString(){
		StringBuffer buf=new StringBuffer();
		for(OrderCondition oc:this)
			buf.append(oc+" ");
		return buf.toString().trim();
	}
}
