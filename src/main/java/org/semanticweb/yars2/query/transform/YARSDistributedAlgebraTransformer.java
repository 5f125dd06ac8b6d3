package org.semanticweb.yars2.query.transform;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.order.OrderCondition;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.yars2.distrib.OpDistributeQuery;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.element.Element;

/**
 * <p>
 * Implements a YARS-specific algebra transformation for distributed queries.
 * Modifications are performed to adapt for Construct queries on YARS.
 * </p>
 *
 */
public class YARSDistributedAlgebraTransformer{
	/**
	 * Lowers a query into a Compiler tree.
	 * 
	 * @param query Query to transform.
	 * 
	 */
	public Operator transform(Query query){
		// Stays null for non-CONSTRUCT queries, and then no OpConstruct is added.
		ArrayList<Triple> cons = null;
		Query copy = null;
		
		try {
			// The copy is rewritten, so the caller's query is left untouched. On failure the stack
			// trace is printed and copy stays null.
			copy = Query.deepCopy(query);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A CONSTRUCT is sent out as a DISTINCT SELECT of the template's variables. The template
		// is then applied locally over the returned bindings. Ordering is taken off the remote
		// query and re-added locally.
		if(query.isConstruct()){
			Element construct = copy.getConstructTemplate();
			SPARQLAlgebraTransformer sat = new SPARQLAlgebraTransformer();
			
			cons = sat.transformConstructTemplate(construct);
			ArrayList<Variable> vars = getVariables(cons);
			
			copy.setConstructTemplate(null);
			copy.setTypeSelect();
			copy.setSelect(vars);
			copy.setDistinct(); //"remove duplicates"
			copy.removeOrderByConditions();
			// Unordered, a server's first rows are any rows, so no limit is sent
			if (query.getOrderByConditions() != null && query.getOrderByConditions().size() > 0)
				copy.setLimit(-1);
		}
		
		int limit = query.getLimit();
		int offset = query.getOffset();
		
		// Each server sends its first offset+limit rows; the offset is applied once, here.
		if (offset > 0 && copy.getLimit() != -1)
			copy.setLimit(offset + limit);
		copy.setOffset(-1);
		
		Operator op = new OpDistributeQuery(copy);
		
		// Each peer answers its own boolean row; the answer is true if any of them is
		if (query.isAsk()){
			op = new OpOrStream(op);
		}
		
		//Adds Order BY
		ArrayList<OrderCondition> obc = query.getOrderByConditions();
		if (obc != null && obc.size()>0){
			op = new OpOrder(op, obc);
		}

		//Adds distributed slice
		if (limit!=-1 || offset!=-1){
			op = new OpSlice(op, offset, limit);
		}

		// Adds Construct Statement
		if (cons != null){
			op = new OpConstruct(op, cons);
		}

		return op;
	}

	/**
	 * Gets an array of variables from an array of triples, from
	 * the CONSTRUCT statement of a query.
	 * 
	 * @param ts Triples to gather variables from.
	 * 
	 * @return ArrayList of distinct variables.
	 */
	public ArrayList<Variable> getVariables(ArrayList<Triple> ts) {
		// Keeps first-seen order: (?s p ?o),(?o q ?s) gives [?s, ?o]. The contains check makes
		// this quadratic in the number of variables.
		ArrayList<Variable> vars = new ArrayList<Variable>();
		
		for (Triple t: ts){
			for (Node n: t.toArray()){
				if (n instanceof Variable){
					Variable v = (Variable) n;
					if (!vars.contains(v))
						vars.add((Variable) n);
				}
			}
		}
		
		return vars;
	}
}
