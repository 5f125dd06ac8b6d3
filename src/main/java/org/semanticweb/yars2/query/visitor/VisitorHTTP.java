package org.semanticweb.yars2.query.visitor;

import java.util.TreeSet;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.yars2.distrib.OpDistributeQuery;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.distrib.DistributedQueryIterator;
import org.semanticweb.yars2.query.iter.push.client.OrIterator;

/*******************************************************************************
 * Visitor that evaluates distributed queries against a set of servers. Only
 * slice, order, construct, or stream and distributed query operators are
 * supported; any other Compiler operator results in an error.
 ******************************************************************************/
public class VisitorHTTP extends Visitor {
	/**
	 * The server set is kept by reference, not copied.
	 */
	TreeSet<String> _servers;
	
	public VisitorHTTP(TreeSet<String> servers){
		_servers = servers;
	}
	
	/**
	 * Replaces the whole dispatch. Inherited handlers recurse through this method, so only these
	 * five operator types are allowed anywhere in the tree.
	 */
	@Override
	public QueryIterator visit(Operator op) {
		if (op instanceof OpSlice) {
			return visit((OpSlice) op);
		} else if (op instanceof OpOrder) {
			return visit((OpOrder) op);
		} else if (op instanceof OpConstruct) {
			return visit((OpConstruct) op);
		} else if (op instanceof OpOrStream) {
			return new OrIterator(visit(((OpOrStream) op).getSubOperator()));
		} else if (op instanceof OpDistributeQuery) {
			OpDistributeQuery dq = (OpDistributeQuery) op;
			Variable[] vars = new Variable[dq.getVariables().size()];
			dq.getVariables().toArray(vars);
			
			
			// The distributed query goes out as query text. The result mask follows the order of
			// its variable list.
			return new DistributedQueryIterator(_servers, dq.getQuery().toString(), vars);
		} else {
			throw new RuntimeException(
					"This visitor does not support operator " + op);
		}
	}
}
