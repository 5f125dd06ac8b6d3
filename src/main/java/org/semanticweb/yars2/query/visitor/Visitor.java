/*
 * Turns an operator tree into a tree of query iterators by recursive dispatch: visit(Operator)
 * picks a typed handler by instanceof, and each handler visits its sub-operators first and then
 * wraps their iterators. Relational operators get local iterator implementations, while the quad,
 * keyword, remote and describe handlers throw until a subclass overrides them. The protected
 * _joinVars list is state shared across the traversal: visit(op, joinVars) sets it for one whole
 * tree, and join handlers swap in their own join variables while visiting their right side, then
 * put the outer list back.
 */
package org.semanticweb.yars2.query.visitor;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpFilter;
import org.semanticweb.yars2.query.algebra.sparql.OpJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpProject;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.OpUnion;
import org.semanticweb.yars2.query.algebra.sparql.out.OpAsk;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.sparql.out.OpDescribe;
import org.semanticweb.yars2.query.algebra.yars2.OpBindingLimit;
import org.semanticweb.yars2.query.algebra.yars2.OpKeyword;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpFlood;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpHashOn;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpMergeSort;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpRemote;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.AskIterator;
import org.semanticweb.yars2.query.iter.local.BindingLimitIterator;
import org.semanticweb.yars2.query.iter.local.ConstructIterator;
import org.semanticweb.yars2.query.iter.local.DistinctIterator;
import org.semanticweb.yars2.query.iter.local.EquiJoinIterator;
import org.semanticweb.yars2.query.iter.local.FilterIterator;
import org.semanticweb.yars2.query.iter.local.LeftJoinIterator;
import org.semanticweb.yars2.query.iter.local.OrderByIterator;
import org.semanticweb.yars2.query.iter.local.ProjectDistinctIterator;
import org.semanticweb.yars2.query.iter.local.ProjectIterator;
import org.semanticweb.yars2.query.iter.local.SliceIterator;
import org.semanticweb.yars2.query.iter.local.UnionIterator;

/*******************************************************************************
 * Viewing/ Browsing Functionality for Compiler processing. Default implementation
 * provides an error message when an unsupported Compiler operator is encountered.
 ******************************************************************************/
public abstract class Visitor {
	/**
	 * Join variables for the subtree currently being visited; it is null outside any join and
	 * outside visit(op, joinVars), so handlers reading it can meet null.
	 */
	protected ArrayList<Variable> _joinVars = null;
	
	/**
	 * Visits a whole tree with the given variables as join variables from the root, copying the
	 * array into a fresh list and resetting it to null afterwards so it does not carry over into a
	 * later plain visit(op).
	 */
	public QueryIterator visit (Operator op, Variable[] joinVars){
		_joinVars = new ArrayList<Variable>();
		for(Variable v: joinVars)
			_joinVars.add(v);
		
		QueryIterator iter = visit(op);
		_joinVars = null;
		
		return iter;
	}
	
	/**
	 * The order of the tests matters: OpRangedQuad is checked before OpQuad, so a ranged quad
	 * reaches its own handler even if it also matches OpQuad. Any operator not listed, null
	 * included, ends in the RuntimeException.
	 */
	public QueryIterator visit(Operator op) {
		if (op instanceof OpRangedQuad) {
			return visit((OpRangedQuad)op);
		} else if (op instanceof OpQuad) {
			return visit((OpQuad) op);
		} else if (op instanceof OpKeyword) {
			return visit((OpKeyword) op);
		} else if (op instanceof OpFilter) {
			return visit((OpFilter) op);
		} else if (op instanceof OpJoin) {
			return visit((OpJoin) op);
		} else if (op instanceof OpLeftJoin) {
			return visit((OpLeftJoin) op);
		} else if (op instanceof OpUnion) {
			return visit((OpUnion)op);
		} else if (op instanceof OpProject) {
			return visit((OpProject) op);
		} else if (op instanceof OpBindingLimit) {
			return visit((OpBindingLimit) op);
		} else if (op instanceof OpSlice) {
			return visit((OpSlice) op);
		} else if (op instanceof OpOrder) {
			return visit((OpOrder) op);
		} else if (op instanceof OpDistinct) {
			return visit((OpDistinct) op);
		} else if (op instanceof OpConstruct) {
			return visit((OpConstruct) op);
		} else if (op instanceof OpDescribe) {
			return visit((OpDescribe) op);
		} else if (op instanceof OpAsk) {
			return visit((OpAsk) op);
		} else if (op instanceof OpRemote) {
			return visit((OpRemote) op);
		} else if (op instanceof OpFlood) {
			return visit((OpFlood) op);
		} else if (op instanceof OpHashOn) {
			return visit((OpHashOn) op);
		} else if (op instanceof OpMergeSort) {
			return visit((OpMergeSort) op);
		} else if (op instanceof OpOrStream) {
			return visit((OpOrStream) op);
		} else {
			throw new RuntimeException(
					"Internal Error: Cannot derive access plan for operator "
							+ op);
		}
	}

	/**
	 * The handlers from here to visit(OpDescribe) are hooks that a concrete visitor overrides for
	 * the operators it can evaluate; reaching one that is not overridden fails the whole plan.
	 */
	protected QueryIterator visit(OpQuad op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpKeyword op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}	
	
	protected QueryIterator visit(OpRangedQuad op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpRemote op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpFlood op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpHashOn op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpMergeSort op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpOrStream op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}
	
	protected QueryIterator visit(OpDescribe op) {
		throw new RuntimeException("This visitor does not support operator " + op);
	}

	/**
	 * Builds the child iterator first, wrapping any exception in a RuntimeException, then filters
	 * the child's rows with op.getFilter().
	 */
	protected QueryIterator visit(OpFilter op){
		QueryIterator subIter;

		try {
			subIter = visit(op.getSubOperator());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
		return new FilterIterator(subIter, op.getFilter());
	}
	
	protected QueryIterator visit(OpJoin op) {
		QueryIterator left,right;

		try {
			// Visited before _joinVars is switched, so the left subtree still sees the enclosing
			// join's variables, or null at the top.
			left = visit(op.getLeftOperator());
			// Join variables are set only while the right side is visited, so the right subtree
			// can use them. A join nested on the right restores the outer ones when it finishes.
			ArrayList<Variable> outer = _joinVars;
			_joinVars = op.getJoinVars();
			right = visit(op.getRightOperator());
			_joinVars = outer;
		} catch (Exception e) {
			// Prints the trace and rethrows wrapped, so a failure on either side surfaces as one
			// RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return new EquiJoinIterator(left,right);
	}
	
	/**
	 * Same swap of join variables as for the inner join: only the optional right side is visited
	 * with op.getJoinVars(), and the outer list is restored afterwards.
	 */
	protected QueryIterator visit(OpLeftJoin op) {
		QueryIterator left,right;
		
		try {
			left = visit(op.getLeftOperator());
			ArrayList<Variable> outer = _joinVars;
			_joinVars = op.getJoinVars();
			right = visit(op.getRightOperator());
			_joinVars = outer;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
		return new LeftJoinIterator(left,right);
	}
	
	/**
	 * Both branches are visited with _joinVars unchanged, so a union on the right side of a join
	 * passes that join's variables to both branches.
	 */
	protected UnionIterator visit(OpUnion op) {
		QueryIterator left,right;
		
		left = visit( op.getLeftOperator() );
		right = visit( op.getRightOperator() );
		
		return new UnionIterator(left, right);
	}
	
	/**
	 * Copies the projection list into an array mask and compares it with the child's mask; if
	 * NodeComparator judges them equal, the child is returned as is and no ProjectIterator is
	 * added. For example, projecting ?x,?y over a child whose mask is already ?x,?y returns the
	 * child.
	 */
	protected QueryIterator visit(OpProject op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		Variable[] mask = new Variable[op.getProjectVariables().size()];
		op.getProjectVariables().toArray(mask);
		
		if (NodeComparator.NC.equals(mask,subIter.getMask())){
			return subIter;
		}else{
			return new ProjectIterator(subIter, mask);
		}
	}
	
	/**
	 * Offset and limit pass through unchanged; the transformers in this package can build a slice
	 * whose limit is -1 when only an offset is set.
	 */
	protected SliceIterator visit(OpSlice op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		return new SliceIterator(subIter, op.getOffset(), op.getLimit());
	}

	protected BindingLimitIterator visit(OpBindingLimit op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		
		return new BindingLimitIterator(subIter, op.getVariable(), op.getOffset(), op.getLimit());
	}
	
	/**
	 * The child is fully built before the sort is wrapped around it, and the conditions are taken
	 * from the operator's order-by object.
	 */
	protected OrderByIterator visit(OpOrder op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		return new OrderByIterator(subIter,op.getOrderBy().getOrderConditions());
	}
	
	/**
	 * A DISTINCT directly over a PROJECT, as transformModifiers builds for SELECT DISTINCT, is
	 * fused: the project's own child is visited and ProjectDistinctIterator does both steps, so
	 * the OpProject handler and its mask shortcut are skipped. Any other child gets a plain
	 * DistinctIterator.
	 */
	protected QueryIterator visit(OpDistinct op) {
		Operator subOp = op.getSubOperator();
		if (subOp instanceof OpProject){
			OpProject p = (OpProject) subOp;
			QueryIterator subIter = visit( p.getSubOperator() );
			Variable[] mask = new Variable[p.getProjectVariables().size()];
			p.getProjectVariables().toArray(mask);
			return new ProjectDistinctIterator(subIter, mask);
		}else{
			QueryIterator subIter = visit( op.getSubOperator() );
			return new DistinctIterator(subIter);
		}
	}
	
	/**
	 * Template entries may be Quads as well as Triples, since transformConstructTemplate turns
	 * triples inside GRAPH into quads, so each row holds whatever nodes that entry's toArray
	 * returns.
	 */
	protected ConstructIterator visit(OpConstruct op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		// Each template entry is flattened to its node array.
		Node[][] construct = new Node[op.getConstructTemplate().size()][];
		for(int i=0; i< construct.length; i++){
			construct[i]=op.getConstructTemplate().get(i).toArray();
		}
		return new ConstructIterator(subIter, construct);
	}
	
	/**
	 * Wraps the child's rows in AskIterator; in the distributed plan, answers from several peers
	 * are combined by an OpOrStream instead.
	 */
	protected AskIterator visit(OpAsk op) {
		QueryIterator subIter = visit( op.getSubOperator() );
		return new AskIterator(subIter);
	}
	
	/**
	 * Given an input Quad, replace variable v with value n and
	 * return Quad.
	 * @param q input quad
	 * @param v variable to replace
	 * @param n replacement value
	 * @return the quad with the variable replaced
	 */
	protected Quad replace(Quad q, Variable v, Node n){
		// Builds a fresh four-node array and substitutes n at every position equal to v, not just
		// the first, leaving the input quad untouched. For example, replacing ?s with <a> in (?s,
		// p, ?s, g) gives (<a>, p, <a>, g).
		Node[] quad = new Node[4];
		
		if (q.getSubject().equals(v))
			quad[0] = n;
		else
			quad[0] = q.getSubject();
		
		if (q.getPredicate().equals(v))
			quad[1] = n;
		else
			quad[1] = q.getPredicate();
		
		if (q.getObject().equals(v))
			quad[2] = n;
		else
			quad[2] = q.getObject();		

		// The context is compared as well, so a variable in the graph position is also bound.
		if (q.getContext().equals(v))
			quad[3] = n;
		else
			quad[3] = q.getContext();
		
		return Quad.fromArray(quad);
	}
}
