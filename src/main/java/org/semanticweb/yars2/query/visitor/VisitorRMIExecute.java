/*
 * Turns a distributed query plan into iterators. Quad, ranged-quad and keyword operators run
 * against the local indexes, and remote and flooded parts are handed to the RMI client. _hashOn is
 * the shared state: visit(OpHashOn) sets it while its sub-tree is built, and quad lookups made
 * meanwhile pass the index a hint derived from it. A flood combines a local hashed run with the
 * same operator sent to every server. Joins whose right side is remote or flooded become
 * push-based join iterators; other joins fall back to the base Visitor.
 */
package org.semanticweb.yars2.query.visitor;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.UnsupportedIndexException;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.yars2.OpKeyword;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpFlood;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpHashOn;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpMergeSort;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpRemote;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.KeywordIterator;
import org.semanticweb.yars2.query.iter.local.ProjectIterator;
import org.semanticweb.yars2.query.iter.local.SelectIterator;
import org.semanticweb.yars2.query.iter.local.UnionIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodJoinIterator;
import org.semanticweb.yars2.query.iter.push.client.OrIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteJoinIterator;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

/**
 * Turn query plan into iterators ready for execution
 */
public class VisitorRMIExecute extends Visitor{

	private RMIClientQP _rmic;
	private KeywordSearcher _kwi;
	private CompleteQuadIndex _cqi;
	/**
	 * Node the sub-tree currently being built is hashed on; null outside any OpHashOn, and changed
	 * only by visit(OpHashOn).
	 */
	private Node _hashOn=null;	
	
	public VisitorRMIExecute(KeywordSearcher kwi, CompleteQuadIndex cqi, RMIClientQP rmic){
		_rmic=rmic;
		_kwi=kwi;
		_cqi=cqi;
	}
	
	protected QueryIterator visit(OpRemote op) {
		// With a hashedBy node, the sub-operator is sent wrapped in OpHashOn so the receiving
		// server applies the same hashing; without one it is sent unchanged.
		if(op.getHashedBy()==null)
			return new RemoteIterator(_rmic,op.getServer(),op.getSubOperator());
		else
			return new RemoteIterator(_rmic,op.getServer(),new OpHashOn(op.getSubOperator(),op.getHashedBy()));
	}

	protected QueryIterator visit(OpFlood op) {
		// The result is the union of two streams. This visitor runs the hashed sub-operator
		// locally through visit(OpHashOn), and a FloodIterator sends an identical OpHashOn to
		// every server the RMI client lists.
		return new UnionIterator(visit(new OpHashOn(op.getSubOperator(),op.getHashedBy())),new FloodIterator(_rmic,_rmic.getServers(),new OpHashOn(op.getSubOperator(),op.getHashedBy())));
	}

	protected QueryIterator visit(OpHashOn op) {
		//execute locally, hash on the variable
		Node hashOn=_hashOn;
		_hashOn=op.getHashedBy();
		QueryIterator iter=visit(op.getSubOperator());
		_hashOn=hashOn;
		
		return iter;
	}

	protected QueryIterator visit(OpMergeSort op) {
		// Merge-sort operators are rejected outright by this visitor.
		throw new RuntimeException("This visitor does not support operator "+op);
	}

	protected QueryIterator visit(OpOrStream op) {
		return new OrIterator(visit(op.getSubOperator()));
	}
	
	protected QueryIterator visit(OpQuad op) {				
		Quad q=op.getQuad();
		
		//TODO fix this to consider all variables that are part of a join
		if(_joinVars!=null)
			for(Variable v:_joinVars){
				q=replace(q, v, v.toJoinLiteral());
			}
		
		try {
			SelectIterator si;
			// With _hashOn set, the index also receives the element that firstElement picks for
			// _hashOn within q; otherwise the plain lookup is used.
			if(_hashOn!=null)
				si=new SelectIterator(_cqi.getQuadStringIterator(q, IndexPatternMatcher.Element.firstElement(q, _hashOn)));
			else
				si=new SelectIterator(_cqi.getQuadStringIterator(q));
			Variable[] mask=new Variable[op.getProjectVariables().size()];
			op.getProjectVariables().toArray(mask);
			// A ProjectIterator is added only when the projected variables differ from the select
			// mask under NodeComparator.NC.
			if(NodeComparator.NC.equals(mask, si.getMask()))
				return si;
			else
				return new ProjectIterator(si,mask);			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedIndexException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected KeywordIterator visit(OpKeyword op){
		try {
			String query=op.getKeyword().getUnescapedData(); //query string
			String lang=op.getKeyword().getLanguageTag(); //language tag
			// 100 is passed as the limit when the operator has none, unlike the -1 used by
			// VisitorLocal.
			int limit=100;
			if(op.getLimit()!=null)
				limit=op.getLimit().getNumber().intValue();
									
			//get result iterator
			return _kwi.getIterator(query, (Variable)op.getNode() , lang, limit, op.getTfIdf());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected QueryIterator visit(OpRangedQuad op){
		Quad q=op.getQuad();
		
		//TODO fix this to consider all variables that are part of a join
		if(_joinVars!=null)
			for(Variable v:_joinVars){
				q=replace(q, v, v.toJoinLiteral());
			}
				
		try {	
			SelectIterator si;
			// Same hashing hint as visit(OpQuad), here passed together with the range operators.
			if(_hashOn!=null)
				si=new SelectIterator(_cqi.getQuadStringRangeIterator(q, op.getRangeOperators(),IndexPatternMatcher.Element.firstElement(q, _hashOn)));
			else
				si=new SelectIterator(_cqi.getQuadStringRangeIterator(q, op.getRangeOperators()));
			
			Variable[] mask=new Variable[op.getProjectVariables().size()];
			op.getProjectVariables().toArray(mask);
			if(NodeComparator.NC.equals(mask,si.getMask())){
				return si;
			}
			else
				return new ProjectIterator(si,mask);
		} catch (Exception e) {
			// Any exception, checked or not, is rethrown wrapped.
			throw new RuntimeException(e);
		}				
		 
	}
	
	protected QueryIterator visit(OpJoin op){
		// The left side is built into an iterator first. The right side stays an operator so it
		// can be handed to the join iterator as a plan.
		QueryIterator left=visit(op.getLeftOperator());
		Operator right=op.getRightOperator();
		
		Variable[] joinvars=new Variable[op.getJoinVars().size()];
		op.getJoinVars().toArray(joinvars);
		Variable[] mask=new Variable[op.getProjectVariables().size()];
		op.getProjectVariables().toArray(mask);
		
		// A remote right side is joined against its one named server, given its sub-operator, the
		// join variables and the output mask.
		if(right instanceof OpRemote)
			return new RemoteJoinIterator(_rmic,((OpRemote)right).getServer(),left,((OpRemote)right).getSubOperator(),joinvars,mask);		
		else if (right instanceof OpFlood){
			OpFlood of=(OpFlood)right;
			Node n=of.getHashedBy();
			// The flood's hashedBy node may be a join literal; it is turned back into a variable
			// so it can be matched against the left mask.
			if(Variable.isJoinLiteral(n))
				n=Variable.fromJoinLiteral((Literal)n);
			// i ends as that variable's column in the left mask; for example, mask [?x, ?y] with
			// hashedBy ?y gives i=1. If the variable is absent, found stays false and the join is
			// rejected.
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
				return new FloodJoinIterator(_rmic,_rmic.getServers(),i,left,of.getSubOperator(),joinvars, mask,new VisitorRMIExecute(_kwi,_cqi,_rmic));
			else
				throw new RuntimeException("Error processing join in VisitorPush: "+op);			
		}
		else
			return super.visit(op);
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
				return new FloodJoinIterator(_rmic,_rmic.getServers(),i,left,of.getSubOperator(),joinvars, mask,new VisitorRMIExecute(_kwi,_cqi,_rmic),true);
			else
				throw new RuntimeException("Error processing join in VisitorNetwork: "+op);			
		}
		else
			return super.visit(op);
	}
}
