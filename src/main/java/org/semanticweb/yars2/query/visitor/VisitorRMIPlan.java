/*
 * Turns a distributed query plan into network iterators using only an RMI client. Remote operators
 * go to one server, floods go to every server the client lists, and joins whose right side is
 * remote or flooded become push-based join iterators. Unlike VisitorRMIExecute, a flood here has
 * no local part. Merge-sorts are rewritten as an order above the flood, and any other join is
 * rejected rather than handed to the base Visitor.
 */
package org.semanticweb.yars2.query.visitor;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpFlood;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpHashOn;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpMergeSort;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpRemote;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodJoinIterator;
import org.semanticweb.yars2.query.iter.push.client.OrIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteJoinIterator;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class VisitorRMIPlan extends Visitor{

	private RMIClientQP _rmic;
	
	public VisitorRMIPlan(RMIClientQP rmic){
		_rmic=rmic;
	}
	
	/**
	 * Exposes the client every iterator from this visitor is built with.
	 */
	public RMIClientQP getRMIClient(){
		return _rmic;
	}
	
	protected QueryIterator visit(OpRemote op) {
		// Hashed remote operators are sent wrapped in OpHashOn, so the server hashes on the same
		// node.
		if(op.getHashedBy()==null)
			return new RemoteIterator(_rmic,op.getServer(),op.getSubOperator());
		else
			return new RemoteIterator(_rmic,op.getServer(),new OpHashOn(op.getSubOperator(),op.getHashedBy()));
	}

	protected QueryIterator visit(OpFlood op) {
		// Only the servers' results are returned, whereas VisitorRMIExecute also runs the hashed
		// sub-operator locally.
		return new FloodIterator(_rmic,_rmic.getServers(),new OpHashOn(op.getSubOperator(),op.getHashedBy()));
	}

	protected QueryIterator visit(OpMergeSort op) {
		// the flood below returns each server's sorted rows; they are sorted again here as one
		Operator sub=op.getSubOperator();
		// Required shape: sub is an OpFlood, optionally inside an OpDistinct, whose own
		// sub-operator is an OpOrder. Any other shape fails with ClassCastException on the casts
		// below.
		Operator flood=sub instanceof OpDistinct ? ((OpDistinct)sub).getSubOperator() : sub;
		// The inner OpOrder's order-by keys are reused for a new OpOrder placed above the whole
		// sub, distinct included, and that new operator is visited instead.
		return visit(new OpOrder(sub,((OpOrder)((OpFlood)flood).getSubOperator()).getOrderBy()));
	}

	protected QueryIterator visit(OpOrStream op) {
		return new OrIterator(visit(op.getSubOperator()));
	}
		
	protected QueryIterator visit(OpJoin op){
		QueryIterator left=visit(op.getLeftOperator());
		Operator right=op.getRightOperator();
		
		Variable[] joinvars=new Variable[op.getJoinVars().size()];
		op.getJoinVars().toArray(joinvars);
		Variable[] mask=new Variable[op.getProjectVariables().size()];
		op.getProjectVariables().toArray(mask);
		
		if(right instanceof OpRemote)
			return new RemoteJoinIterator(_rmic,((OpRemote)right).getServer(),left,((OpRemote)right).getSubOperator(),joinvars,mask);		
		
		else if (right instanceof OpFlood){
			OpFlood of=(OpFlood)right;
			Node n=of.getHashedBy();
			// A join-literal hashedBy node is turned back into a variable so it can be found among
			// the left columns.
			if(Variable.isJoinLiteral(n))
				n=Variable.fromJoinLiteral((Literal)n);
			// i becomes that variable's position in the left mask; for example, mask [?a, ?b, ?c]
			// with hashedBy ?c gives i=2. If the variable is missing, the join fails below.
			int i=0;
			boolean found=false;
			for(Variable v:left.getMask()){
				if(v.equals(n)){
					found=true;
					break;
				}
				i++;
			}
			if(found)
				return new FloodJoinIterator(_rmic,_rmic.getServers(),i,left,of.getSubOperator(),joinvars,mask);
			else
				throw new RuntimeException("Error processing join in VisitorNetwork: "+op);			
		}
		else
			throw new RuntimeException("Error processing join in VisitorNetwork: "+op+", cannot be executed locally");
	}
	
	protected QueryIterator visit(OpLeftJoin op){
		QueryIterator left=visit(op.getLeftOperator());
		Operator right=op.getRightOperator();
		
		Variable[] joinvars=new Variable[op.getJoinVars().size()];
		op.getJoinVars().toArray(joinvars);
		Variable[] mask=new Variable[op.getProjectVariables().size()];
		op.getProjectVariables().toArray(mask);
		
		if(right instanceof OpRemote)
			return new RemoteJoinIterator(_rmic,((OpRemote)right).getServer(),left,((OpRemote)right).getSubOperator(),joinvars,mask,true);		
		else if (right instanceof OpFlood){
			OpFlood of=(OpFlood)right;
			Node n=of.getHashedBy();
			if(Variable.isJoinLiteral(n))
				n=Variable.fromJoinLiteral((Literal)n);
			int i=0;
			boolean found=false;
			for(Variable v:left.getMask()){
				if(v.equals(n)){
					found=true;
					break;
				}
				i++;
			}
			if(found)
				return new FloodJoinIterator(_rmic,_rmic.getServers(),i,left,of.getSubOperator(),joinvars, mask, true);
			else
				throw new RuntimeException("Error processing join in VisitorNetwork: "+op);			
		}
		else
			throw new RuntimeException("Error processing join in VisitorNetwork: "+op+", cannot be executed locally");
	}
}
