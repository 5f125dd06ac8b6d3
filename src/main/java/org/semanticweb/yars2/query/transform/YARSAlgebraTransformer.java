/*
 * Rewrites a SPARQL operator tree into a YARS2 execution plan through six passes that transform
 * runs in a fixed order: convert, reorder, join, pushFilter, pushBindingLimit and optimise. Each
 * pass dispatches on the operator's runtime type with instanceof checks and rebuilds the nodes it
 * visits, and the five passes after convert return null for a type they have no branch for.
 * convert turns basic graph patterns into quads with a context node, keyword and binding-limit
 * functions into OpKeyword and OpBindingLimit, and range filters into OpRange. reorder and join
 * then rearrange joins, the two push passes sink filters and limits toward the quads, and optimise
 * hands projection variables from the root down and adds OpProject and OpDistinct nodes. The
 * instance keeps state across calls: a counter for fresh context variables, the current GRAPH
 * context, a change flag for reorder and a distinctness flag for optimise.
 */
package org.semanticweb.yars2.query.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperatorList;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThan;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThan;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.noop.Function;
import org.semanticweb.yars2.query.algebra.filter.noop.Keyword;
import org.semanticweb.yars2.query.algebra.filter.noop.Noop;
import org.semanticweb.yars2.query.algebra.sparql.OpBGP;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpFilter;
import org.semanticweb.yars2.query.algebra.sparql.OpGraph;
import org.semanticweb.yars2.query.algebra.sparql.OpJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpProject;
import org.semanticweb.yars2.query.algebra.sparql.OpReduced;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.OpUnion;
import org.semanticweb.yars2.query.algebra.sparql.OpZ;
import org.semanticweb.yars2.query.algebra.sparql.out.OpAsk;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.sparql.out.OpDescribe;
import org.semanticweb.yars2.query.algebra.yars2.OpBindingLimit;
import org.semanticweb.yars2.query.algebra.yars2.OpKeyword;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpRange;
import org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpSelection;
import org.semanticweb.yars2.query.element.BasicGraphPattern;

/**
 * Transformer for YARS2 queries
 */
public class YARSAlgebraTransformer {
	/**
	 * The number of variables used to query for context
	 */
	private int _con = 0;
	
	/**
	 * Track state change
	 */
	private boolean _changed = false;
	
	/**
	 * The current global context, used for nested context filter
	 */
	private Node _currentCon = null;
	
	/**
	 * Track whether we have an ancestor that implicitly or explicitly
	 * has unique bindings
	 */
	private boolean _distinct = false;
	
	/**
	 * Transform the operation tree into an efficient query execution 
	 * plan
	 * @param op The root of the operation tree
	 * @return The optimised operation tree
	 */
	public Operator transform(Operator op) {
		//Convert annotated operations and default order according to parse tree
		Operator transformed = convert(op);
		
		//Change order of quads
		transformed = reorder(transformed);
		
		//Optimise joins with bindings
		transformed = join(transformed);
		
		//Push filters
		transformed = pushFilter(transformed);
		
		//Push binding limitations
	    transformed = pushBindingLimit(transformed);

		//Project and add unique filter to improve performance of joins
	    transformed = optimise(transformed);
	    
	    // The passes must stay in this order: reorder and join have no branch for OpBGP or OpGraph
	    // and would return null for them, so convert must remove those first; pushFilter only
	    // sinks the OpFilter and OpRange nodes that convert created; and optimise goes last
	    // because it sets project variables on the operators and adds the OpProject and OpDistinct
	    // wrappers.
	    return transformed;
	}
	
	/**
	 * Convert SPARQL query annotations to YARS2 equivalent
	 */
	public Operator convert(Operator op) {
	    // Branches recurse into children, so converting the root converts the whole tree, and an
	    // OpBGP under a GRAPH picks up the context that the OpGraph branch sets.
	    if (op instanceof OpBGP)
			return convert((OpBGP) op);
		else if (op instanceof OpGraph)
			return convert((OpGraph) op);
		else if (op instanceof OpUnion)
			return convert((OpUnion) op);
		else if (op instanceof OpSlice)
			return convert((OpSlice) op);
		else if (op instanceof OpReduced)
			return convert((OpReduced) op);
		else if (op instanceof OpProject)
			return convert((OpProject) op);
		else if (op instanceof OpOrder)
			return convert((OpOrder) op);
		else if (op instanceof OpLeftJoin)
			return convert((OpLeftJoin) op);
		else if (op instanceof OpJoin)
			return convert((OpJoin) op);
		else if (op instanceof OpFilter)
			return convert((OpFilter) op);
		else if (op instanceof OpDistinct)
			return convert((OpDistinct) op);
		else if (op instanceof OpConstruct)
			return convert((OpConstruct) op);
		else if (op instanceof OpDescribe)
			return convert((OpDescribe) op);
		else if (op instanceof OpAsk)
			return convert((OpAsk) op);
		// Types without a branch here, such as OpQuad, OpZ or OpKeyword, are returned as they are.
		return op;
	}

	/**
	 * Offset and limit are carried over unchanged; only the child is converted.
	 */
	private OpSlice convert(OpSlice u) {
		return new OpSlice(convert(u.getSubOperator()), u.getOffset(), u.getLimit());
	}
	
	private OpReduced convert(OpReduced u) {
		return new OpReduced(convert(u.getSubOperator()));
	}
	
	/**
	 * Going through join(left, right) means a side that converted to OpZ, the result of an empty
	 * basic graph pattern, drops out and the other side is returned alone.
	 */
	private Operator convert(OpJoin u) {
		return join(convert(u.getLeftOperator()),convert(u.getRightOperator()));
	}
	
	private OpDistinct convert(OpDistinct u) {
		return new OpDistinct(convert(u.getSubOperator()));
	}
	
	/**
	 * Each filter in the list wraps the result of the one before it, starting from the converted
	 * sub-operator, so the last filter in the list ends up outermost. Keyword filters, and
	 * functions named by Keyword.URI, do not stay filters: they become an OpKeyword joined to the
	 * left of the current plan. The binding-limit function becomes an OpBindingLimit, a
	 * RangeOperator becomes an OpRange and anything else stays an OpFilter. Example: the list
	 * [range r, keyword k] over s gives join(OpKeyword(k), OpRange(r, s)).
	 */
	private Operator convert(OpFilter u) {
		//Convert keywords
		FilterOperatorList fol = u.getFilterList();
		
		// A null or empty filter list leaves nothing to apply, so the OpFilter node is dropped and
		// only its child is converted.
		if (fol == null || fol.size() == 0) {
			//Remove filter
			return convert(u.getSubOperator());
		}
		
		FilterOperator fo = fol.get(0);
		Operator current;
		
		if (fo instanceof Keyword) {
			Keyword k = (Keyword) fo;
			current = join(convertToKW(k),convert(u.getSubOperator()));
		} else if (fo instanceof Function) {
			Function f = (Function) fo;
			// A Function whose URI is neither the keyword URI nor the binding-limit URI aborts the
			// conversion with a RuntimeException.
			if(f.getFunctionNameURI().equals(Keyword.URI))
				current = join(convertToKW(f),convert(u.getSubOperator()));
			else if(f.getFunctionNameURI().equals("http://sw.deri.org/2006/07/yars2/binding-limit")){
				current = convertToBL(convert(u.getSubOperator()), f);
				System.out.println(current);
			}
			else
				throw new RuntimeException("Unrecognised user function " + f.getFunctionNameURI());
		}else if (fo instanceof RangeOperator) {
			current = new OpRange ((RangeOperator)fo, convert(u.getSubOperator()), false);
		} else
			current = new OpFilter(fo, convert(u.getSubOperator()), false);
		
		// Later filters apply the same rules to the plan built so far, not to the sub-operator,
		// which is converted exactly once above.
		for (int i = 1; i < fol.size(); i++) {
			fo = fol.get(i);
			if (fo instanceof Keyword) {
				Keyword k = (Keyword) fo;
				current = join(convertToKW(k),current);
			} else if (fo instanceof Function) {
				Function f = (Function) fo;
				if(f.getFunctionNameURI().equals(Keyword.URI))
					current = join(convertToKW(f),current);
				else if(f.getFunctionNameURI().equals("http://sw.deri.org/2006/07/yars2/binding-limit"))
					current = convertToBL(current, f);
				else
					throw new RuntimeException("Unrecognised user function " + f.getFunctionNameURI());
			}else if (fo instanceof RangeOperator) {
				current = new OpRange ((RangeOperator)fo, current, false);
			}else
				current = new OpFilter(fo, current, false);
		}
		
		return current;
	}
	
	/**
	 * The OPTIONAL condition is moved onto the right side as an OpFilter and sent through
	 * convert(OpFilter), so keyword, binding-limit and range conditions get the same rewriting as
	 * a FILTER; the rebuilt OpLeftJoin carries no filter operator of its own.
	 */
	private OpLeftJoin convert(OpLeftJoin u) {
	    if (u.getFilterOperator() != null) {
			Operator right = convert(new OpFilter(u.getFilterOperator(),convert(u.getRightOperator())));
			return new OpLeftJoin(convert(u.getLeftOperator()),right);
	    }
		
		return new OpLeftJoin(convert(u.getLeftOperator()),convert(u.getRightOperator()));
	}
	
	/**
	 * Order, project, construct and ask nodes keep their ordering, variables or template and only
	 * have their child converted.
	 */
	private OpOrder convert(OpOrder u) {
		return new OpOrder(convert(u.getSubOperator()), u.getOrderBy());
	}
	
	private OpProject convert(OpProject u) {
	    return new OpProject(convert(u.getSubOperator()), u.getProjectVariables());
	}
	
	private OpConstruct convert(OpConstruct u) {
		return new OpConstruct(convert(u.getSubOperator()),u.getConstructTemplate());
	}
	
	private OpAsk convert(OpAsk u) {
		return new OpAsk(convert(u.getSubOperator()));
	}
	
	/**
	 * Each described node n becomes a quad (n, ?<h>p, ?<h>o, ?<h>c) joined onto the pattern (the
	 * quads of constant nodes as one union), where
	 * h is n.hashCode(). Example: a hash code of 42 gives ?42p, ?42o and ?42c. The context is left
	 * out of the CONSTRUCT template. With no described nodes, the template is empty and the
	 * pattern is unchanged.
	 */
	private OpConstruct convert(OpDescribe u) {
		ArrayList<Node> describe = u.getDescribeNodes();
		Operator subOp = u.getSubOperator();
		Quad[] construct = new Quad[describe.size()];
		Operator consts = null;
		
		for(int i=0; i<describe.size(); i++) {
			Node n = describe.get(i);
			construct[i] = new Quad(n, 
					           new Variable(n.hashCode() + "p"),
					           new Variable(n.hashCode() + "o"),
					           new Variable(n.hashCode() + "c"));
			// constant nodes share no variable: their descriptions are alternatives
			if (n instanceof Variable)
				subOp = join(new OpQuad(construct[i]), subOp);
			else
				consts = consts == null ? new OpQuad(construct[i]) : new OpUnion(consts, new OpQuad(construct[i]));
		}
		// When no described node is a constant, consts is null and join returns subOp unchanged.
		subOp = join(consts, subOp);
		
		// Template triples drop the context but keep the same variables as the quads, so the
		// CONSTRUCT output uses what the quads bind.
		ArrayList<Triple> constructTriples = new ArrayList<Triple>();
		for (Quad q : construct) {
			constructTriples.add(new Triple(q.getSubject(),q.getPredicate(),q.getObject()));
		}
		
		// The sub-operator taken from the OpDescribe has not been converted yet, so the new
		// OpConstruct goes through convert, which converts it once; the added OpQuads are left as
		// they are.
		return convert(new OpConstruct(subOp, constructTriples));		
	}
	
	private OpUnion convert(OpUnion u) {
		return new OpUnion(convert(u.getLeftOperator()), convert(u.getRightOperator()));
	}
	
	/**
	 * Each triple becomes an OpQuad joined to the left of the plan so far, starting from OpZ,
	 * which join drops. Example: triples t1, t2, t3 give OpJoin(q3, OpJoin(q2, q1)), and an empty
	 * pattern gives OpZ. Outside a GRAPH every triple gets its own existential context variable,
	 * so no two triples are forced into one context; inside a GRAPH all of them share _currentCon.
	 */
	private Operator convert(OpBGP bgp) {
		BasicGraphPattern p = bgp.getBasicGraphPattern();
		Iterator<Triple> iter = p.iterator();
		Operator current = new OpZ();
		
		while (iter.hasNext()) {
		    OpQuad q;
		    if (_currentCon == null) {
		    	// The counter is only ever incremented, so context variable names stay unique
		    	// across every pattern this instance converts, including later transform calls.
		    	Variable context = new Variable("y2tempcon" + _con);
		    	context.setExistential(true);
		    	_con++;
		    	q = new OpQuad(new Quad(iter.next(),context));
		    } else {
		    	q = new OpQuad(new Quad(iter.next(),_currentCon));
		    }
			current = join(q,current);
		}
		
		return current;
	}
	
	/**
	 * The GRAPH context is set only while its sub-tree is converted and the previous one is
	 * restored afterwards, so a nested GRAPH overrides the outer context just inside itself. The
	 * OpGraph node does not survive: its context lives on in the quads.
	 */
	private Operator convert(OpGraph g) {
		Node old = _currentCon;
		_currentCon = g.getContext(); 
		
		Operator op = convert(g.getSubOperator());
		
		_currentCon = old;
		
		return op;
	}
	
	/**
	 * A null or OpZ side contributes nothing, so the other side is returned unwrapped; only two
	 * real operators produce an OpJoin. Both sides null gives null.
	 */
	private Operator join(Operator left, Operator right) {
		if (left == null)
			return right;
		if (right == null)
			return left;
		
		if (left instanceof OpZ) {
			return right;
		} else if (right instanceof OpZ) {
			return left;
		} else {
			return new OpJoin(left,right);
		}
	}
	
	/**
	 * Accepts (variable, limit) or (variable, limit, offset), with every argument a Noop node; the
	 * limit and offset are truncated to int and the offset defaults to 0. Example: (?x, 10, 5)
	 * gives OpBindingLimit(current, ?x, 5, 10), since the constructor takes the offset before the
	 * limit.
	 */
	private OpBindingLimit convertToBL(Operator current, FilterOperator fo) {
		ArrayList<FilterOperator> args = fo.getArguments();
		// The argument count is checked before any get, so fewer than two or more than three
		// arguments fail here with the usage message.
		if(args.size()<2 || args.size()>3)
			throw new RuntimeException("Binding-limit filter usage: (variable, limit) or (variable, limit, offset)");
		
		Iterator iter = args.iterator();
		while (iter.hasNext()) {
			Operator o = (FilterOperator) iter.next();
			if (!(o instanceof Noop)) {
				throw new RuntimeException("Binding-limit filter usage: (variable, limit) or (variable, limit, offset)");
			}
		}
		
		Operator n1= args.get(0);
		Operator n2= args.get(1);
		Node node1 = ((Noop)n1).getNode();
		Node node2 = ((Noop)n2).getNode();
		NumericLiteral offset = null;
		
	    if (args.size() == 3) {
	    	Noop noop = (Noop) args.get(2);
	    	Node l = noop.getNode();
	    	if (l instanceof NumericLiteral) {
	    		offset = (NumericLiteral)l;
			} else {
				throw new RuntimeException("Keyword filter usage: (subject, keyword<@lang optional>) or (subject, keyword<@lang optional>, limit)");
			}
	    }
	    if(!(node1 instanceof Variable))
	    	throw new RuntimeException("first arg is not a variable, Binding-limit filter usage: (variable, limit) or (variable, limit, offset)");
	    if(!(node2 instanceof NumericLiteral))
	    	throw new RuntimeException("second arg is not numeric, Binding-limit filter usage: (variable, limit) or (variable, limit, offset)");
	    int offsetInt = 0;
	    if(offset != null)
	    	offsetInt = offset.getNumber().intValue();
	    return new OpBindingLimit(current, (Variable) node1, offsetInt, ((NumericLiteral)node2).getNumber().intValue());
	}
	
	/**
	 * Accepted forms are (node, literal), (node, literal, limit), (node, literal, tfidf variable)
	 * and (node, literal, limit, tfidf variable); a lone third argument is told apart by its type,
	 * a numeric literal being a limit and a variable the tfidf binding. The first argument may be
	 * any node; the second must be a Literal. Example: (?s, "web", 20, ?score) gives OpKeyword(?s,
	 * "web", 20, ?score).
	 */
	private OpKeyword convertToKW(FilterOperator fo) {
		ArrayList<FilterOperator> args = fo.getArguments();
		
		Iterator iter = args.iterator();
		while (iter.hasNext()) {
			Operator o = (FilterOperator) iter.next();
			if (!(o instanceof Noop)) {
				throw new RuntimeException("Keyword filter usage: (subject, keyword<@lang optional>, [tfidf], [limit])");
			}
		}
		
		Operator n1= args.get(0);
		Operator n2= args.get(1);
		Node node1 = ((Noop)n1).getNode();
		Node node2 = ((Noop)n2).getNode();
		NumericLiteral limit = null;
		Variable tfidf = null;
		
		if (args.size() == 3) {
			Noop noop = (Noop) args.get(2);
			Node l = noop.getNode();
			if (l instanceof NumericLiteral) {
				limit = (NumericLiteral)l;
			} else if (l instanceof Variable) {
				tfidf = (Variable) l;
			} else {
				throw new RuntimeException("Keyword filter usage: (subject, keyword<@lang optional>, [tfidf], [limit])");
			}
		}
		
		if (args.size() == 4) {
			Noop noop = (Noop) args.get(2);
			Noop noop2 = (Noop) args.get(3);
			Node l = noop.getNode();
			if (l instanceof NumericLiteral) {
				limit = (NumericLiteral)l;
			} else {
				throw new RuntimeException("Keyword filter usage: (subject, keyword<@lang optional>, [tfidf], [limit])");
			}
			
			l = noop2.getNode();
			if (l instanceof Variable) {
				tfidf = (Variable)l;
			} else {
				throw new RuntimeException("Keyword filter usage: (subject, keyword<@lang optional>, [tfidf], [limit])");
			}
		}
		
		if (n1 instanceof Noop && n2 instanceof Noop) {
			if (!(node2 instanceof Literal))
				throw new RuntimeException("Keyword filter currently can only have node as arguments!");
		} else {
			throw new RuntimeException("Keyword filter currently can only have node as arguments!");
		}
		
		return new OpKeyword(node1, (Literal)node2, limit, tfidf);
	}
	
	/**
	 * Reorder operations to optimise filter pushing and avoid cartesian products
	 * @param op The root of the operation tree
	 * @return The optimised operation tree
	 */
	public Operator reorder(Operator op) {
	    Operator reordered = null;
	    
		// The flag is cleared on entry and every recursive call leaves it false when it returns,
		// so after the dispatch below it is true only if this node's own method rewrote something.
		_changed = false;
	    
	    if (op instanceof OpQuad)
	    	reordered = reorder((OpQuad) op);
	    else if (op instanceof OpKeyword)
	    	reordered = reorder((OpKeyword) op);
	    else if (op instanceof OpUnion)
	    	reordered = reorder((OpUnion) op);
	    else if (op instanceof OpBindingLimit)
	    	reordered = reorder((OpBindingLimit) op);
	    else if (op instanceof OpSlice)
	    	reordered = reorder((OpSlice) op);
	    else if (op instanceof OpReduced)
	    	reordered = reorder((OpReduced) op);
	    else if (op instanceof OpProject)
	    	reordered = reorder((OpProject) op);
	    else if (op instanceof OpConstruct)
	    	reordered = reorder((OpConstruct) op);
	    else if (op instanceof OpDescribe)
	    	reordered = reorder((OpDescribe) op);
	    else if (op instanceof OpAsk)
	    	reordered = reorder((OpAsk) op);
	    else if (op instanceof OpOrder)
	    	reordered = reorder((OpOrder) op);
	    else if (op instanceof OpLeftJoin)
	    	reordered = reorder((OpLeftJoin) op);
	    else if (op instanceof OpJoin)
	    	reordered = reorder((OpJoin) op);
	    else if (op instanceof OpRange)
	    	reordered = reorder((OpRange) op);
	    else if (op instanceof OpFilter)
	    	reordered = reorder((OpFilter) op);
	    else if (op instanceof OpDistinct)
	    	reordered = reorder((OpDistinct) op);
	    else if (op instanceof OpZ)
	    	reordered = op;
	    
	    // A rewrite at this node restarts reordering on the new sub-tree, repeating until a pass
	    // changes nothing. Children have already reached that point inside their own calls, so
	    // each level is brought to a fixed point before its parent looks at it.
	    if (_changed == true){
	    	_changed = false;
	    	return reorder(reordered);
	    } else {
	    	return reordered;
	    }
	}
	
	/**
	 * Children are reordered first. A left join on either side is lifted above the join. Otherwise
	 * nested joins are rotated into a chain, and neighbouring selections are sorted so the more
	 * selective one comes first. Every rewrite sets _changed so that reorder runs again on the
	 * result.
	 */
	private Operator reorder(OpJoin op){
		Operator op1 = reorder(op.getLeftOperator());
		Operator op2 = reorder(op.getRightOperator());
		
		//reorder Joins with LeftJoins
		if (op1 instanceof OpLeftJoin && op2 instanceof OpLeftJoin) {
			//(a1 <> b1) ^ (a2 <> b2) -> ((a1 ^ a2) <> b1) <> b2
			OpLeftJoin opl1 = (OpLeftJoin) op1;
			OpLeftJoin opl2 = (OpLeftJoin) op2;
			 
			Operator left1 = opl1.getLeftOperator();
			Operator left2 = opl2.getLeftOperator();
			Operator right1 = opl1.getRightOperator();
			Operator right2 = opl2.getRightOperator();
			 
			op = new OpJoin(left1,left2);
			Operator reordered = new OpLeftJoin(op,right1);
			reordered = new OpLeftJoin(reordered,right2);	
			
			_changed = true;
			return reordered;	
		} else if (op1 instanceof OpLeftJoin) {
			//a in b ^ c -> (a ^ c) <> b
			 OpLeftJoin opl = (OpLeftJoin) op1;
			 Operator left = opl.getLeftOperator();
			 Operator right = opl.getRightOperator();
			 
			 op = new OpJoin(left,op2);	
			 Operator reordered = new OpLeftJoin(op,right);
			 
			 _changed = true;
			 return reordered;	
		} else if (op2 instanceof OpLeftJoin) {
			//a ^ (b <> c) -> (a ^ b) <> c
			 OpLeftJoin opl = (OpLeftJoin) op2;
			 Operator left = opl.getLeftOperator();
			 Operator right = opl.getRightOperator();
			 
			 op = new OpJoin(op1,left);
			 Operator reordered = new OpLeftJoin(op,right);	 
	    	 
			 _changed = true;
			 return reordered;	
		}
		
		Operator reordered;
		
		// Example: a ⋈ (b ⋈ c) becomes (b ⋈ c) ⋈ a, so repeated passes leave the right operand of
		// each join a non-join and chains grow to the left.
		if (op2 instanceof OpJoin) {
			if (op1 instanceof OpJoin) {
				OpJoin opj1 = (OpJoin) op1;
				OpJoin opj2 = (OpJoin) op2;
				
				//(w <> x) <> (y <> z) -> w <> (x <> (y <> z))
				reordered = new OpJoin(opj1.getRightOperator(),opj2);
				reordered = new OpJoin(opj1.getLeftOperator(),reordered);
			} else {
				//a <> (b <> c) -> (b <> c) <> a
				reordered = new OpJoin(op2,op1);
			}
			
			//Normalization
			_changed = true;
		} else {
			reordered = new OpJoin(op1,op2);
		}
		
		//Order neighbouring selections by selectivity
		OpJoin opj = (OpJoin)reordered;
		op1 = opj.getLeftOperator();
		op2 = opj.getRightOperator();
		
		// Two selections are swapped when the right one is estimated more selective. Example: (?x,
		// <p>, ?y, ?c) estimates 1 × 0.04 = 0.04 and (?x, rdf:type, <C>, ?c2) estimates 0.2 × 0.15
		// = 0.03, so with the first on the left, first returns false and the rdf:type quad moves
		// left.
		if (op1 instanceof OpSelection && op2 instanceof OpSelection) {
			if(!first((OpSelection)op1, (OpSelection)op2)) {
				reordered = new OpJoin(op2,op1);
				_changed = true;
			}
		} else if (op1 instanceof OpJoin && op2 instanceof OpSelection) {
			//b <> x <> a -> b <> a <> x
			OpJoin opj1 = (OpJoin) op1;
			
			// In a chain (b ⋈ x) ⋈ a, the selection a is swapped past the chain's last selection x
			// when a is more selective, moving it one step leftward per pass; a union as the
			// chain's last operand is always moved after a.
			Operator right = opj1.getRightOperator();
			if (right instanceof OpSelection) {
				if (!first((OpSelection)right, (OpSelection)op2)) {
					OpJoin temp = new OpJoin(opj1.getLeftOperator(),op2);
					reordered = new OpJoin(temp,right);
					
					_changed = true;
				}
			} else if (right instanceof OpUnion) {
				OpJoin temp = new OpJoin(opj1.getLeftOperator(),op2);
				reordered = new OpJoin(temp,right);
				_changed = true;
			}
		}
		
		return reordered;
	}
	
	/**
	 * Children are reordered first; a left join nested on the left side is already in the target
	 * form and is left alone.
	 */
	private OpLeftJoin reorder(OpLeftJoin op) {
		Operator op1 = reorder(op.getLeftOperator());
		Operator op2 = reorder(op.getRightOperator());
		
		if (op2 instanceof OpLeftJoin) {
			OpLeftJoin opl2 = (OpLeftJoin) op2;
			OpLeftJoin reordered = new OpLeftJoin(op1,opl2.getLeftOperator());
			reordered = new OpLeftJoin(reordered,opl2.getRightOperator());
			
			//Normalize a <> (b1 <> b2) -> (a <> b1) <> b2
			_changed = true;
			return reordered;
		}
		
		return new OpLeftJoin(op1,op2);
	}
	
	private OpSlice reorder(OpSlice op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpSlice(op1, op.getOffset(), op.getLimit());
	}
	
	/**
	 * The limit's variable, offset and limit are carried over unchanged around the reordered
	 * child.
	 */
	private OpBindingLimit reorder(OpBindingLimit op) {
		Operator op1 = reorder(op.getSubOperator());
		return new OpBindingLimit(op1, op.getVariable(), op.getOffset(), op.getLimit());
	}
	
	private OpReduced reorder(OpReduced op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpReduced(op1);
	}
	
	private OpDistinct reorder(OpDistinct op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpDistinct(op1);
	}
	
	/**
	 * Keyword leaves have no children and are returned as they are.
	 */
	private OpKeyword reorder(OpKeyword op) {
		return op;
	}
	
	/**
	 * Range and filter nodes are rebuilt around the reordered child with the same filter; reorder
	 * never moves them, which is left to pushFilter.
	 */
	private OpRange reorder(OpRange op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpRange(op.getFilter(), op1, false);
	}
	
	private OpFilter reorder(OpFilter op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpFilter(op.getFilter(), op1, false);
	}
	
	private OpOrder reorder(OpOrder op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpOrder(op1, op.getOrderBy());
	}
	
	private OpProject reorder(OpProject op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpProject(op1, op.getProjectVariables());
	}
	
	private OpConstruct reorder(OpConstruct op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpConstruct(op1,op.getConstructTemplate());
	}
	
	private OpDescribe reorder(OpDescribe op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpDescribe(op1,op.getDescribeNodes());
	}
	
	private OpAsk reorder(OpAsk op) {
		Operator op1 = reorder(op.getSubOperator());
		
		return new OpAsk(op1);
	}
	
	private OpUnion reorder(OpUnion op) {
		Operator op1 = reorder(op.getLeftOperator());
		Operator op2 = reorder(op.getRightOperator());
		
		return new OpUnion(op1,op2);
	}
	
	/**
	 * Quad leaves have no children and are returned as they are.
	 */
	private Operator reorder(OpQuad op) {
		return op;
	}
	
	/**
	 * Optimise joins to reduce cardinality early
	 * @param op The operation to optimise 
	 * @return A bushier operation
	 */
	public Operator join(Operator op) {
		Operator joined = null;
		
	    if (op instanceof OpQuad || op instanceof OpZ)
	    	return op;
	    else if (op instanceof OpKeyword)
	    	return op;
	    else if (op instanceof OpUnion)
	    	joined = join((OpUnion) op);
	    else if (op instanceof OpBindingLimit)
	    	joined = join((OpBindingLimit) op);
	    else if (op instanceof OpSlice)
	    	joined = join((OpSlice) op);
	    else if (op instanceof OpReduced)
	    	joined = join((OpReduced) op);
	    else if (op instanceof OpProject)
	    	joined = join((OpProject) op);
	    else if (op instanceof OpConstruct)
	    	joined = join((OpConstruct) op);
	    else if (op instanceof OpDescribe)
	    	joined = join((OpDescribe) op);
	    else if (op instanceof OpAsk)
	    	joined = join((OpAsk) op);
	    else if (op instanceof OpOrder)
	    	joined = join((OpOrder) op);
	    else if (op instanceof OpLeftJoin)
	    	joined = join((OpLeftJoin) op);
	    else if (op instanceof OpJoin)
	    	try {
				joined = join((OpJoin) op);
			} catch (NoJoinException e) {
				throw new RuntimeException(e);
			}
	    else if (op instanceof OpRange)
	    	joined = join((OpRange) op);
	    else if (op instanceof OpFilter)
	    	joined = join((OpFilter) op);
	    else if (op instanceof OpDistinct)
	    	joined = join((OpDistinct) op);
	    
	    return joined;
	}
	
	/**
	 * A pair for which isJoin is false raises NoJoinException carrying that pair. When the left
	 * operand is itself a join, the rewrite recurses into it; the right operand is never visited.
	 * An inner pair that isJoin rejects is regrouped so that the outer right operand meets its
	 * left part first. Example: (a ⋈ b) ⋈ r, where a ⋈ b fails isJoin, becomes (a ⋈ r) ⋈ b.
	 */
	private OpJoin join(OpJoin op) throws NoJoinException {
		Operator left = op.getLeftOperator();
		Operator right = op.getRightOperator();
		OpJoin joined = op;
		
		if (!op.isJoin())
			throw new NoJoinException(op);
				
		if (left instanceof OpJoin) {
			OpJoin oj = (OpJoin)left;
			
			if (oj.isJoin()) {
				//No need to normalise if we are just after a join
				try {
					joined = new OpJoin(join(oj), right); 
				} catch (NoJoinException e) {
					// The exception carries the inner pair that failed; its right operand lr is
					// set aside, the outer right operand is joined to that pair's left operand
					// instead, and lr is added back on top.
					joined = e.getJoin();
					
					Operator lr  = joined.getRightOperator();
					
					OpJoin ojin = new OpJoin(joined.getLeftOperator(), right);
					ojin = join(ojin);
					
					return new OpJoin(ojin, lr);
				}
			} else {
				try {
					// The inner pair fails isJoin here, so its left operand is paired with right
					// first and its right operand joined on afterwards; if either new pair fails,
					// the exception carries the regrouped tree (a ⋈ r) ⋈ b for a caller to
					// rearrange.
					if (oj.getLeftOperator() instanceof OpJoin) {
						joined = new OpJoin(join((OpJoin)oj.getLeftOperator()), right); 
					} else {
						joined = new OpJoin(join(oj.getLeftOperator()), right);
					}
					
					if (!joined.isJoin()) {
						throw new NoJoinException(new OpJoin(joined, oj.getRightOperator()));
					}
				} catch (NoJoinException e) {
					//This should not happen as the only time it does is by mistake
					//i.e. one operation joins with the left side of the left operator
					throw new NoJoinException(new OpJoin(new OpJoin(oj.getLeftOperator(), right), oj.getRightOperator()));
				}
			
				joined = new OpJoin(joined,oj.getRightOperator());
				
				if (!joined.isJoin()) {
					throw new NoJoinException(joined);
				}
			}
		}
		
		return joined;
	}
	
	/**
	 * Both sides of a left join are processed on their own; no join is regrouped across the
	 * optional boundary.
	 */
	private OpLeftJoin join(OpLeftJoin op) {
		return new OpLeftJoin(join(op.getLeftOperator()), join(op.getRightOperator()));
	}
	
	private OpSlice join(OpSlice op) {
		Operator op1 = join(op.getSubOperator());
		return new OpSlice(op1, op.getOffset(), op.getLimit());
	}
	
	private OpBindingLimit join(OpBindingLimit op) {
		Operator op1 = join(op.getSubOperator());
		return new OpBindingLimit(op1, op.getVariable(), op.getOffset(), op.getLimit());
	}
	
	private OpReduced join(OpReduced op) {
		Operator op1 = join(op.getSubOperator());
		return new OpReduced(op1);
	}
	
	private OpDistinct join(OpDistinct op) {
		Operator op1 = join(op.getSubOperator());
		return new OpDistinct(op1);
	}
	
	private OpRange join(OpRange op) {
		Operator op1 = join(op.getSubOperator());
		return new OpRange(op.getFilter(), op1, false);
	}
	
	private OpFilter join(OpFilter op) {
		Operator op1 = join(op.getSubOperator());
		return new OpFilter(op.getFilter(), op1, false);
	}
	
	private OpOrder join(OpOrder op) {
		Operator op1 = join(op.getSubOperator());
		
		return new OpOrder(op1, op.getOrderBy());
	}
	
	private OpProject join(OpProject op) {
		Operator op1 = join(op.getSubOperator());
		
		return new OpProject(op1, op.getProjectVariables());
	}
	
	private OpConstruct join(OpConstruct op) {
		Operator op1 = join(op.getSubOperator());
		
		return new OpConstruct(op1,op.getConstructTemplate());
	}
	
	private OpAsk join(OpAsk op) {
		Operator op1 = join(op.getSubOperator());
		
		return new OpAsk(op1);
	}
	
	private OpDescribe join(OpDescribe op) {
		Operator op1 = join(op.getSubOperator());
		
		return new OpDescribe(op1,op.getDescribeNodes());
	}
	
	private OpUnion join(OpUnion op) {
		Operator op1 = join(op.getLeftOperator());
		Operator op2 = join(op.getRightOperator());
		
		return new OpUnion(op1,op2);
	}
	
	/**
	 * Push the binding limit restrictions through the operator tree
	 * @param op The op to optimise
	 * @return The optimised operator
	 */
	public Operator pushBindingLimit(Operator op) {
		// If a binding limit's variable cannot be placed, the NoJoinException reaches here and
		// aborts the pass as a RuntimeException.
		try {
			return pushBindingLimit(op, null);
		} catch (NoJoinException nojo) {
			throw new RuntimeException(nojo);
		}
	}
	
	/**
	 * opBinding is the one pending limit carried down, null when there is none. Each call first
	 * checks that op has the limited variable, so a binary node can try its left operand and fall
	 * back to the right when the left throws. An OpBindingLimit node is removed and its parameters
	 * carried down until a quad, keyword or ranged quad, which is then wrapped in a new
	 * OpBindingLimit. Example: a limit on ?x over OpJoin(q(?x), q(?y)) gives
	 * OpJoin(OpBindingLimit(q(?x)), q(?y)).
	 */
	private Operator pushBindingLimit(Operator op, OpBindingLimit opBinding) throws NoJoinException {
		if (opBinding != null) {
			if (!op.getVariables().contains(opBinding.getVariable()))
				throw new NoJoinException();
		}
		
		if (op instanceof OpQuad) {
			if (opBinding == null) 
				return op;
			else
				return new OpBindingLimit(op,opBinding.getVariable(),opBinding.getOffset(),opBinding.getLimit());
		} else if (op instanceof OpKeyword) {
			if (opBinding == null) 
				return op;
			else
				return new OpBindingLimit(op,opBinding.getVariable(),opBinding.getOffset(),opBinding.getLimit());
		} 
		else if (op instanceof OpRangedQuad){
			if (opBinding == null) 
				return op;
			else
				return new OpBindingLimit(op,opBinding.getVariable(),opBinding.getOffset(),opBinding.getLimit());
		}
		else if (op instanceof OpUnion) {
			OpUnion u = (OpUnion)op;
		    if (opBinding == null) 
		    	return new OpUnion(pushBindingLimit(u.getLeftOperator(),null),
		    					pushBindingLimit(u.getRightOperator(),null));
		
		    // Only one branch receives the limit: the left if it has the variable, otherwise the
		    // right; the other branch is returned untouched.
		    try {
		    	return new OpUnion(pushBindingLimit(u.getLeftOperator(),opBinding),
		    			u.getRightOperator());
		    } catch (NoJoinException nojo) {
		    	return new OpUnion(u.getLeftOperator(), pushBindingLimit(u.getRightOperator(),opBinding));
		    }
		} else if (op instanceof OpBindingLimit) {
			OpBindingLimit b = (OpBindingLimit)op;
		    // Only one pending limit is held, so a second limit below the first stops the pass.
		    if (opBinding != null) {
		    	throw new RuntimeException("cannot handle multiple yars2:binding-limit filter expressions");
		    }
		    return pushBindingLimit(b.getSubOperator(),b);
		} else if (op instanceof OpSlice) {
			OpSlice s = (OpSlice) op;
			return new OpSlice(pushBindingLimit(s.getSubOperator(),opBinding),s.getOffset(),s.getLimit());
		} else if (op instanceof OpReduced) {
			OpReduced r = (OpReduced) op;
			return new OpReduced(pushBindingLimit(r.getSubOperator(),opBinding));
		} else if (op instanceof OpProject) {
			OpProject p = (OpProject) op;
			return new OpProject(pushBindingLimit(p.getSubOperator(),opBinding), p.getProjectVariables());
		} else if (op instanceof OpConstruct) {
			OpConstruct p = (OpConstruct) op;
			return new OpConstruct(pushBindingLimit(p.getSubOperator(),opBinding),p.getConstructTemplate());
		} else if (op instanceof OpAsk) {
			OpAsk p = (OpAsk) op;
			return new OpAsk(pushBindingLimit(p.getSubOperator(),opBinding));
		} else if (op instanceof OpDescribe) {
			OpDescribe p = (OpDescribe) op;
			return new OpDescribe(pushBindingLimit(p.getSubOperator(),opBinding),p.getDescribeNodes());
		} else if (op instanceof OpOrder) {
			OpOrder o = (OpOrder) op;
			return new OpOrder(pushBindingLimit(o.getSubOperator(),opBinding), o.getOrderBy());
		} else if (op instanceof OpLeftJoin) {
			OpLeftJoin lj = (OpLeftJoin) op;
		    if (opBinding == null) {
		    	//No leftjoin pulling up multiple bindings
		    	return new OpLeftJoin(pushBindingLimit(lj.getLeftOperator(),null), 
		    						pushBindingLimit(lj.getRightOperator(),null));
		    }
		    try {
		    	return new OpLeftJoin(pushBindingLimit(lj.getLeftOperator(),opBinding), 
		    			lj.getRightOperator());
		    } catch (NoJoinException nojo) {
		    	return new OpLeftJoin(lj.getLeftOperator(),pushBindingLimit(lj.getRightOperator(),opBinding));
		    }
		} else if (op instanceof OpJoin) {
			OpJoin j = (OpJoin)op;
		    if (opBinding == null) {
		    	return new OpJoin(pushBindingLimit(j.getLeftOperator(),null), 
		    			pushBindingLimit(j.getRightOperator(),null));
		    }
		    
		    try {
		    	return new OpJoin(pushBindingLimit(j.getLeftOperator(),opBinding), 
		    			j.getRightOperator());
		    } catch (NoJoinException nojo) {
		    	return new OpJoin(j.getLeftOperator(), pushBindingLimit(j.getRightOperator(),opBinding));
		    }
		}  else if (op instanceof OpDistinct) {
			OpDistinct d = (OpDistinct) op;
			return new OpDistinct(pushBindingLimit(d.getSubOperator(), opBinding));
		} else if (op instanceof OpRange) {
			OpRange or = (OpRange) op;
			return new OpRange(or.getFilter(), pushBindingLimit(or.getSubOperator(),opBinding));
		} else if (op instanceof OpFilter) {
			OpFilter of = (OpFilter) op;
			return new OpFilter(of.getFilter(), pushBindingLimit(of.getSubOperator(),opBinding));
		} else if (op instanceof OpZ) {
			return op;
		}
		
		// Types without a branch give null.
		return null;
	}
	
	/**
	 * Push the filters through the operator tree and closest to the operators they
	 * relate to
	 * @param op The root of the operator tree to push through
	 * @return The optimised operator tree
	 */
	public Operator pushFilter(Operator op) {		
		if (op instanceof OpQuad || op instanceof OpZ)
			return op;
		else if (op instanceof OpKeyword)
			return op;
		else if (op instanceof OpRangedQuad)
			return op;
		else if (op instanceof OpUnion) {
			OpUnion u = (OpUnion) op;
			
			return new OpUnion(pushFilter(u.getLeftOperator()),pushFilter(u.getRightOperator()));
		} else if (op instanceof OpBindingLimit) {
			OpBindingLimit b = (OpBindingLimit) op;
			return new OpBindingLimit(pushFilter(b.getSubOperator()),b.getVariable(),b.getOffset(),b.getLimit());
		} else if (op instanceof OpSlice) {
			OpSlice s = (OpSlice) op;
			return new OpSlice(pushFilter(s.getSubOperator()),s.getOffset(),s.getLimit());
		} else if (op instanceof OpReduced) {
			OpReduced r = (OpReduced) op;
			return new OpReduced(pushFilter(r.getSubOperator()));
		} else if (op instanceof OpProject) {
			OpProject p = (OpProject) op;
			return new OpProject(pushFilter(p.getSubOperator()), p.getProjectVariables());
		} else if (op instanceof OpConstruct) {
			OpConstruct p = (OpConstruct) op;
			return new OpConstruct(pushFilter(p.getSubOperator()),p.getConstructTemplate());
		} else if (op instanceof OpAsk) {
			OpAsk p = (OpAsk) op;
			return new OpAsk(pushFilter(p.getSubOperator()));
		} else if (op instanceof OpDescribe) {
			OpDescribe p = (OpDescribe) op;
			return new OpDescribe(pushFilter(p.getSubOperator()),p.getDescribeNodes());
		} else if (op instanceof OpOrder) {
			OpOrder o = (OpOrder) op;
			return new OpOrder(pushFilter(o.getSubOperator()), o.getOrderBy());
		} else if (op instanceof OpLeftJoin) {
			OpLeftJoin lj = (OpLeftJoin) op;
			return new OpLeftJoin(pushFilter(lj.getLeftOperator()),
								pushFilter(lj.getRightOperator()));
		} else if (op instanceof OpJoin) {
			OpJoin j = (OpJoin) op;
			return new OpJoin(pushFilter(j.getLeftOperator()),
							pushFilter(j.getRightOperator()));
		} else if (op instanceof OpDistinct) {
			OpDistinct d = (OpDistinct) op;
			return new OpDistinct(pushFilter(d.getSubOperator()));		
		} else if (op instanceof OpRange) {
			return pushFilter((OpRange) op);
		} else if (op instanceof OpFilter) {
			return pushFilter((OpFilter) op);
		} 
		
		return null;
	}
	
	/**
	 * A filter is moved into the left operand of a join only when every one of its variables
	 * occurs there. Unlike a range, a filter is never tried on the right side.
	 */
	private Operator pushFilter(OpFilter f) {
		ArrayList<Variable> vars = f.getFilter().getVariables();
		Operator pushed = f;
		
		Operator op = f.getSubOperator();
		// When the left operand has every filter variable, the filter moves into it and is pushed
		// further there; otherwise pushed stays f and the filter remains above the join as it was.
		// Example: a filter on ?y over OpJoin(q(?x, ?y), q(?z)) becomes OpJoin(pushFilter(filter
		// over q(?x, ?y)), q(?z)).
		if (op instanceof OpJoin) {
			OpJoin uo = (OpJoin) op;
		    
		    Operator left = uo.getLeftOperator();
			ArrayList<Variable> vars2 = left.getVariables();
			
			boolean push = true;
			for (Variable v : vars) {
				if (!vars2.contains(v))
					push = false;
			}
			
			if(push) {
				OpFilter f2 = new OpFilter(f.getFilter(),left, false);
				pushed = pushFilter(f2);
				pushed = new OpJoin(pushed, uo.getRightOperator());
			}
		} else if (op instanceof OpRange) {
			OpRange r = (OpRange) op;
			pushed = pushFilter(r);
			
			if (pushed instanceof OpFilter) {
				OpFilter f2 = (OpFilter) pushed;
				
				f = new OpFilter(f.getFilter(), f2.getSubOperator(),false);
				pushed = pushFilter(f);
				pushed = new OpFilter(f2.getFilter(),pushed, pushed instanceof OpFilter);
			} else {
				f = new OpFilter(f.getFilter(),pushed, false);
				pushed = pushFilter(f);
			}
		} else if (op instanceof OpFilter) {
			OpFilter f2 = (OpFilter) op;
			pushed = pushFilter(f2);
			if (pushed instanceof OpFilter) {
				f2 = (OpFilter) pushed;
				
				f = new OpFilter(f.getFilter(), f2.getSubOperator(),false);
				pushed = pushFilter(f);
				pushed = new OpFilter(f2.getFilter(),pushed, pushed instanceof OpFilter);
			} else {
				f = new OpFilter(f.getFilter(),pushed, false);
				pushed = pushFilter(f);
			}
		} else {
			// Over any other operator the filter stays directly on top, and only the child is
			// pushed on its own.
			f = new OpFilter(f.getFilter(),pushFilter(op), false);
			pushed = f;
		}
		
		return pushed;
	}
	
	/**
	 * Works like the filter case but also tries the right operand of a join when the left lacks a
	 * variable, and folds into a quad instead of wrapping it: an OpRangedQuad takes the range when
	 * addRangeOperator accepts it, and a plain OpQuad becomes an OpRangedQuad when the range has
	 * exactly one variable. Example: a range on ?v over OpJoin(q(?s, <p>, ?v, ?c), q2) becomes
	 * OpJoin(OpRangedQuad(q, range), q2).
	 */
	private Operator pushFilter(OpRange r) {
		ArrayList<Variable> vars = r.getFilter().getVariables();
		Operator pushed = r;
		
		Operator op = r.getSubOperator();
		if (op instanceof OpJoin) {
			OpJoin uo = (OpJoin) op;
			
			Operator left = uo.getLeftOperator();
			ArrayList<Variable> vars2 = left.getVariables();
			
			boolean push = true;
			for (Variable v : vars) {
				if (!vars2.contains(v))
					push = false;
			}
			
			if(push) {
				if(left instanceof OpRangedQuad && ((OpRangedQuad)left).addRangeOperator(r.getFilter())){
					pushed = left;
				}
				else if(left instanceof OpQuad && !(left instanceof OpRangedQuad) && vars.size()==1){
					//create a opRangedQuad to be pushed on the left
					pushed = new OpRangedQuad((OpQuad)left, r.getFilter() );
				}
				else{
					// A range with two or more variables, or one the ranged quad refused, is
					// pushed on as an OpRange over the operand.
					OpRange r2 = new OpRange(r.getFilter(), left, false);
					pushed = pushFilter(r2);
				}
				pushed = new OpJoin(pushed, uo.getRightOperator());
			}
			else{
		
				// if its not already pushed then try to push it to the right
				
				Operator right = uo.getRightOperator();
				// Reached only when the left operand lacks a variable; if the right one also lacks
				// one, pushed stays r and the range remains above the join.
				vars2 = right.getVariables();
				
				push = true;
				for (Variable v : vars) {
					if (!vars2.contains(v))
						push = false;
				}
				
				if(push) {
					if(right instanceof OpRangedQuad && ((OpRangedQuad)right).addRangeOperator(r.getFilter())){
						pushed = right;
					}
					else if(right instanceof OpQuad && !(right instanceof OpRangedQuad) && vars.size()==1){
						//create a opRangedQuad to be pushed on the right
						pushed = new OpRangedQuad((OpQuad)right, r.getFilter() );
					}
					else{
						OpRange r2 = new OpRange(r.getFilter(), right, false);
						pushed = pushFilter(r2);
					}
					pushed = new OpJoin(left, pushed);
				}
			}
		}  else if (op instanceof OpRange) {
			OpRange r2 = (OpRange) op;
			pushed = pushFilter(r2);
			
			if (pushed instanceof OpFilter) {
				OpFilter f2 = (OpFilter) pushed;
				
				r = new OpRange(r.getFilter(), f2.getSubOperator(),false);
				pushed = pushFilter(r);
				pushed = new OpFilter(f2.getFilter(),pushed, pushed instanceof OpFilter);
			} else {
				r = new OpRange(r.getFilter(),pushed, false);
				pushed = pushFilter(r);
			}
		}  else if (op instanceof OpFilter) {
			OpFilter f2 = (OpFilter) op;
			pushed = pushFilter(f2);
			if (pushed instanceof OpFilter) {
				f2 = (OpFilter) pushed;
				
				r = new OpRange(r.getFilter(), f2.getSubOperator(),false);
				pushed = pushFilter(r);
				pushed = new OpFilter(f2.getFilter(),pushed, pushed instanceof OpFilter);
			} else {
				r = new OpRange(r.getFilter(),pushed, false);
				pushed = pushFilter(r);
			}
		}
		else if(op instanceof OpRangedQuad && ((OpRangedQuad)op).addRangeOperator(r.getFilter())) {
			pushed = op;
		}
		
		
		else if(op instanceof OpQuad && !(op instanceof OpRangedQuad) && r.getFilter().getVariables().size()==1) {
			pushed = new OpRangedQuad((OpQuad)op , r.getFilter());
		}
		
		else {
			r = new OpRange(r.getFilter(),pushFilter(op), false);
			pushed = r;
		}
		
		return pushed;
	}

	/**
	 * Optimise query using standard techniques and add projections/distinctness where possible
	 * @param op The operator to optimise
	 * @return The optimised operator
	 */
	public Operator optimise(Operator op) {
		Operator optimal;

	    if (op instanceof OpQuad)
	    	optimal =  optimise((OpQuad) op);
	    else if (op instanceof OpKeyword)
	    	optimal =  optimise((OpKeyword) op);
	    else if (op instanceof OpRangedQuad)
	    	optimal =  optimise((OpRangedQuad) op);
	    else if (op instanceof OpUnion)
	    	optimal =  optimise((OpUnion) op);
	    else if (op instanceof OpBindingLimit)
	    	optimal =  optimise((OpBindingLimit) op);
	    else if (op instanceof OpSlice)
	    	optimal =  optimise((OpSlice) op);
	    else if (op instanceof OpReduced)
	    	optimal =  optimise((OpReduced) op);
	    else if (op instanceof OpProject)
	    	optimal =  optimise((OpProject) op);
	    else if (op instanceof OpDescribe)
	    	optimal =  optimise((OpDescribe) op);
	    else if (op instanceof OpConstruct)
	    	optimal =  optimise((OpConstruct) op);
	    else if (op instanceof OpAsk)
	    	optimal =  optimise((OpAsk) op);
	    else if (op instanceof OpOrder)
	    	optimal =  optimise((OpOrder) op);
	    else if (op instanceof OpLeftJoin)
	    	optimal =  optimise((OpLeftJoin) op);
	    else if (op instanceof OpJoin)
	    	optimal =  optimise((OpJoin) op);
	    else if (op instanceof OpRange)
	    	optimal =  optimise((OpRange) op);
	    else if (op instanceof OpFilter)
	    	optimal =  optimise((OpFilter) op);
	    else if (op instanceof OpDistinct)
	    	optimal =  optimise((OpDistinct) op);
	    else if (op instanceof OpZ)
	    	optimal = op;
		else
	    	optimal = null;
	    
	    return optimal;
	}

	private Operator optimise(OpJoin op) {		
		Operator op1 = op.getLeftOperator();
		Operator op2 = op.getRightOperator();
		
		// Two quads with the same selectivity estimate are put in a fixed order: the quad sharing
		// fewer variables with the join's projection goes left. Example: a left quad sharing 2
		// projected variables and a right one sharing 1 are swapped.
		if (op1 instanceof OpQuad && op2 instanceof OpQuad) {
			if(selectivity(((OpQuad)op1).getQuad()) == selectivity(((OpQuad)op2).getQuad())){
				//normalise
				ArrayList<Variable> vs = op.getProjectVariables();
				ArrayList<Variable> lp = getCommonVariables(vs, op1.getVariables());
				ArrayList<Variable> rp = getCommonVariables(vs, op2.getVariables());
				
				if(rp.size()<lp.size()){
					Operator temp = op1;
					op1 = op2;
					op2 = temp;
					op = new OpJoin(op1, op2, op.getJoinVars());
					op.setProjectVariables(vs);
				}
			}
		}	
		
		// When requireJoin finds the right operand unnecessary, it is dropped and the left operand
		// is optimised alone under the join's projection.
		if (!requireJoin(op)) {
			op1.setProjectVariables(op.getProjectVariables());
			return optimise(op1); 
		}
		
		// The left side keeps its projected variables plus every join variable, without
		// duplicates, so the join keeps its keys; it is made distinct unless it is a keyword or
		// already distinct. Example: projection [?a, ?b], left variables [?a, ?x] and join
		// variables [?x] give [?a, ?x].
		ArrayList<Variable> project = getCommonVariables(op1.getVariables(),op.getProjectVariables());
		project = getUniqueVariables(project,op.getJoinVars());
		op1.setProjectVariables(project);
	    op1 = optimise(op1);
	   // no distinct filter on KW or already distinct operators
	    if (!(op1 instanceof OpKeyword) && !(op1 instanceof OpDistinct)) 
	    	op1 = new OpDistinct(op1);
	    	
	    // The right side keeps its projected variables minus the join variables, and an OpDistinct
	    // returned for it is unwrapped. Example: projection [?a, ?b], right variables [?x, ?b] and
	    // join variables [?x] give [?b].
	    project = getCommonVariables(op2.getVariables(),op.getProjectVariables());
	    project = getComplementVariables(project,op.getJoinVars());
	    op2.setProjectVariables(project);
	    op2 = optimise(op2);
	    if (op2 instanceof OpDistinct)
	    	op2 = ((OpDistinct)op2).getSubOperator();
	    
	    // The rebuilt join keeps the join variables and the full projection; it gets an OpProject
	    // when project() is true and is wrapped in OpDistinct in every case.
	    Operator optimal = new OpJoin(op1, op2, op.getJoinVars());
	    optimal.setProjectVariables(op.getProjectVariables());
	    if (optimal.project()) {
	    	optimal = new OpProject(optimal, op.getProjectVariables());		    	
	    }
	    if(!_distinct) {
	    	//No-Op
	    }
	    optimal = new OpDistinct(optimal);
	    
	    return optimal;
	}
	
	/**
	 * Same scheme as for a join, without the swap and without the check for a droppable right
	 * side: the left keeps its projected and join variables and is made distinct, and the right
	 * keeps its projected variables minus the join variables.
	 */
	private Operator optimise(OpLeftJoin op) {
		Operator op1 = op.getLeftOperator();
		ArrayList<Variable> project = getCommonVariables(op1.getVariables(),op.getProjectVariables());
		project = getUniqueVariables(project,op.getJoinVars());
		op1.setProjectVariables(project);
		op1 = optimise(op1);
	    if (!(op1 instanceof OpKeyword) && !(op1 instanceof OpDistinct)) 
		    op1 = new OpDistinct(op1);
	    
	    Operator op2 = op.getRightOperator();
	    project = getCommonVariables(op2.getVariables(),op.getProjectVariables());
	    project = getComplementVariables(project,op.getJoinVars());
	    op2.setProjectVariables(project);
	    op2 = optimise(op2);
	    if (op2 instanceof OpDistinct)
	    	op2 = ((OpDistinct)op2).getSubOperator();
	    
	    Operator optimal = new OpLeftJoin(op1, op2, op.getJoinVars());
	    optimal.setProjectVariables(op.getProjectVariables());
	    if (optimal.project()) {
	    	optimal = new OpProject(optimal, op.getProjectVariables());		    	
	    }
	    if(!_distinct) {
	    	//No-Op
	    }
	    optimal = new OpDistinct(optimal);
	    
	    return optimal;
	}
	
	/**
	 * The OpProject node itself is dropped; its variables are handed to the child, whose own
	 * optimise adds an OpProject where one is needed.
	 */
	private Operator optimise(OpProject op) {
	    Operator op1 = op.getSubOperator();
	    op1.setProjectVariables(op.getProjectVariables());
	    return optimise(op1);
	}
	
	/**
	 * The child takes the CONSTRUCT node's project variables, and the rebuilt construct is always
	 * wrapped in OpDistinct.
	 */
	private Operator optimise(OpConstruct op) {
	    Operator op1 = op.getSubOperator();
	    op1.setProjectVariables(op.getProjectVariables());
	    op1 = optimise(op1);
	    return new OpDistinct(new OpConstruct(op1, op.getConstructTemplate()));
	}
	
	/**
	 * The child gets the describe node's project variables; no distinctness is added here.
	 */
	private OpDescribe optimise(OpDescribe op) {
	    Operator op1 = op.getSubOperator();
	    op1.setProjectVariables(op.getProjectVariables());
	    op1 = optimise(op1);
	    return new OpDescribe(op1, op.getDescribeNodes());
	}
	
	private OpAsk optimise(OpAsk op) {
	    Operator op1 = op.getSubOperator();
	    op1.setProjectVariables(op.getProjectVariables());
	    op1 = optimise(op1);
	    return new OpAsk(op1);
	}
	
	/**
	 * Each branch projects only those of its own variables that the union's projection wants; the
	 * union gets an OpProject when project() is true and is always made distinct.
	 */
	private Operator optimise(OpUnion op) {
	    Operator op1 = op.getLeftOperator(), o;
	    ArrayList<Variable> project = getCommonVariables(op1.getVariables(),op.getProjectVariables());
	    op1.setProjectVariables(project);
	    op1 = optimise(op1);
	    
	    Operator op2 = op.getRightOperator();
	    project = getCommonVariables(op2.getVariables(),op.getProjectVariables());
	    op2.setProjectVariables(project);
	    op2 = optimise(op2);
	    
	    o = new OpUnion(op1, op2);
	    if (o.project())
	    	o = new OpProject(o,op.getProjectVariables());
	    if(!_distinct) {
	    	//No-Op
	    }
	    o = new OpDistinct(o);
	    
	    return o;
	}
	
	/**
	 * The slice passes no project variables down, so the child keeps the ones it already had.
	 */
	private OpSlice optimise(OpSlice op) {
	    Operator op1 = op.getSubOperator();
	    op1 = optimise(op1);
	    return new OpSlice(op1, op.getOffset(), op.getLimit());
	}
	
	/**
	 * The limited variable must reach the limit even when the projection drops it, so it is added
	 * to the child's projection and an OpProject above restores the original list. Example:
	 * projection [?a] with a limit on ?b gives OpProject(OpBindingLimit(child projecting [?a,
	 * ?b]), [?a]).
	 */
	private Operator optimise(OpBindingLimit op) {
		Operator op1 = op.getSubOperator();
		op1.setProjectVariables(op.getProjectVariables());
		if (!op1.getProjectVariables().contains(op.getVariable())) {
			ArrayList<Variable> addvar = new ArrayList<Variable>();
			addvar.add(op.getVariable());
			op1.addProjectVariables(addvar);
		    op1 = optimise(op1);
			return new OpProject(new OpBindingLimit(op1, op.getVariable(), op.getOffset(), op.getLimit()), op.getProjectVariables());
		} else {
		    op1 = optimise(op1);
			return new OpBindingLimit(op1, op.getVariable(), op.getOffset(), op.getLimit());
		}
	}
	
	/**
	 * REDUCED is dropped; only the child, optimised under the same projection, is returned.
	 */
	private Operator optimise(OpReduced op) {
		Operator op1 = op.getSubOperator();
		op1.setProjectVariables(op.getProjectVariables());
	    op1 = optimise(op1);
	    return op1;
	}
	
	/**
	 * DISTINCT is dropped here and added back lower down: while _distinct is set, quads, ranged
	 * quads and ranges below add their own OpDistinct. Afterwards the flag is set to false, not
	 * back to its earlier value.
	 */
	private Operator optimise(OpDistinct op) {
	    _distinct = true;
	    Operator op1 = op.getSubOperator();
	    op1.setProjectVariables(op.getProjectVariables());
	    op1 = optimise(op1);
	    _distinct = false;
	    return op1;
	}
	
	/**
	 * The child must also bind the range's variables to evaluate it, so they are appended to the
	 * projection passed down; the OpProject added above trims the result back to the parent's
	 * list. Example: parent projection [?a] and a range on ?v pass [?a, ?v] down.
	 */
	private Operator optimise(OpRange op) {
	    Operator op1 = op.getSubOperator();
	    ArrayList<Variable> vars = new ArrayList<Variable>();
	    vars.addAll(op.getProjectVariables());
	    for (Variable v : op.getVariables())
	    	if (!vars.contains(v))
	    		vars.add(v);
	    op1.setProjectVariables(vars);
	    op1 = optimise(op1);
	    
	    Operator o = new OpRange(op.getFilter(), op1, false);
	    o.setProjectVariables(op.getProjectVariables());
	    if (o.project()) //Add projection operation, not distinctness
	    	o = new OpProject(o,o.getProjectVariables());
	    
	    if(_distinct)
	    	return new OpDistinct(o);
	    else
	    	return o;
	}
	
	/**
	 * Same widening as for a range, but no OpDistinct is added even when _distinct is set.
	 */
	private Operator optimise(OpFilter op) {
	    Operator op1 = op.getSubOperator();
	    ArrayList<Variable> vars = new ArrayList<Variable>();
	    vars.addAll(op.getProjectVariables());
	    for (Variable v : op.getFilter().getVariables())
	    	if (!vars.contains(v))
	    		vars.add(v);
	    op1.setProjectVariables(vars);
	    op1 = optimise(op1);
	    
	    Operator o = new OpFilter(op.getFilter(), op1, false);
	    o.setProjectVariables(op.getProjectVariables());
	    if (o.project()) //Add projection operation, not distinctness
	    	o = new OpProject(o,o.getProjectVariables());
	    
	    return o;
	}
	
	/**
	 * Ordering variables are added to the child's projection so the sort can see them, then
	 * projected away above the OpOrder.
	 */
	private Operator optimise(OpOrder op) {
	    Operator op1 = op.getSubOperator();
	    ArrayList<Variable> vars = new ArrayList<Variable>();
	    vars.addAll(op.getProjectVariables());
	    for (Variable v : op.getOrderBy().getVariables())
	    	if (!vars.contains(v))
	    		vars.add(v);
	    op1.setProjectVariables(vars);
	    op1 = optimise(op1);
	    
	    Operator o = new OpOrder(op1, op.getOrderBy());
	    o.setProjectVariables(op.getProjectVariables());
	    if (o.project())
	    	o = new OpProject(o,o.getProjectVariables());
	    
	    return o;
	}
	
	/**
	 * With more than one range, the ranges are grouped by their first variable, and each group is
	 * cut down to its tightest upper bound (the smallest constant among < and <=) and its tightest
	 * lower bound (the largest among > and >=). The variable with the most bounds kept, at most
	 * two, stays on a new ranged quad, and the other groups' bounds become OpRange parents above
	 * it. A tie goes to whichever variable HashMap iteration meets first.
	 */
	private Operator optimise(OpRangedQuad op) {
		ArrayList<RangeOperator> rfs = op.getRangeOperators();
		Operator op1 = op;
		
		if (rfs.size() > 1) {
			//hash the ranged operators according to if they have same variable constraints
			HashMap<Variable, ArrayList<RangeOperator>> ht = new HashMap<Variable, ArrayList<RangeOperator>>();
			for(RangeOperator rf : rfs){
				// Example: ranges ?v < 10, ?v < 7, ?v > 2 and ?w > 1 keep ?v < 7 and ?v > 2,
				// scoring 2, and ?w > 1, scoring 1, giving OpRange(?w > 1, OpRangedQuad(quad, [?v
				// < 7, ?v > 2])).
				Variable v=rf.getVariables().get(0);
				ArrayList<RangeOperator> a = ht.get(v);
				if(a==null) a = new ArrayList<RangeOperator> ();
				a.add(rf);
				ht.put(v, a);
			}
			
			//the variable with both a < and a > constraint is the best
			int max = 0;
			Variable maxv=null;
			for(Map.Entry<Variable, ArrayList<RangeOperator>> me : ht.entrySet()){
				Variable v = me.getKey();
				
				boolean lt = false;
				boolean gt = false;
				Noop lnoop=null;
				Noop gnoop=null;
				RangeOperator lro=null;
				RangeOperator gro=null;
				for(RangeOperator ro : me.getValue()){
					
					//if its a less than or less than equal to then get the lowest
					if(ro instanceof LessThan || ro instanceof LessThanOrEquals){
						Noop noop;
						if(!lt){
							lnoop = ro.getConstants().get(0);
							lro = ro;
							lt = true;
						}
						else{
							noop = ro.getConstants().get(0);
							// compareTo on the constant nodes decides which bound is tighter, so
							// bounds are compared by the node type's own ordering.
							if(noop.getNode().compareTo(lnoop.getNode())<0){
								lnoop = noop;
								lro = ro;
							}
						}
					}
					//if its a greater than or ge then get the highest
					else if(ro instanceof GreaterThan || ro instanceof GreaterThanOrEquals){
						Noop noop;
						if(!gt){
							gnoop = ro.getConstants().get(0);
							gro = ro;
							gt = true;
						}
						else{
							noop = ro.getConstants().get(0);
							if(noop.getNode().compareTo(gnoop.getNode())>0){
								gnoop = noop;
								gro = ro;
							}
						}
					}		
				}
				// keep only the tightest less than and greater than constraints on this variable
				ArrayList<RangeOperator> fos = new ArrayList<RangeOperator>();
				int sel = 0;
				if(lt){
					sel+=1;
					fos.add(lro);
				}
				if(gt){
					sel+=1;
					fos.add(gro);
				}
				if(sel>max){
					max=sel;
					maxv = v;
				}
				ht.put(v, fos);
			}
			
			rfs = ht.get(maxv);
			
			op1 = new OpRangedQuad(op.toOpQuad(), rfs);
			op1.setProjectVariables(op.getProjectVariables());
			
			//lets change the edges in the operator tree so that the new best range operator is there and add the other 
			for(Map.Entry<Variable, ArrayList<RangeOperator>> me : ht.entrySet()){
				Variable v = me.getKey();
				if(!v.equals(maxv)){
					for(RangeOperator ro : me.getValue()){
						//add it as a parent of the op1
						op1 = new OpRange(ro, op1);
					}
				}
			}
			
		}
		
		//add projection if needed, otherwise distinctness if an ancestor requires unique bindings
		if (op1.project()) //Add projection operation, not distinctness
	    	return new OpProject(op1,op1.getProjectVariables());
		// When a projection is added, the OpDistinct for _distinct is not; it applies only to an
		// unprojected result.
		if(_distinct)
			return new OpDistinct(op1);
		return op1;
		
	}
	
	/**
	 * A keyword result never gets an OpDistinct, only a projection when project() is true.
	 */
	private Operator optimise(OpKeyword op) {
		Operator o;
		if (op.project()) //Add projection operation, not distinctness
	    	o = new OpProject(op,op.getProjectVariables());
		else
			o = op;
		
		return o;
	}
	
	/**
	 * A quad gets a projection when project() is true and, below a DISTINCT, an OpDistinct over
	 * that.
	 */
	private Operator optimise(OpQuad op) {
		Operator o;
		if (op.project()) //Add projection operation, not distinctness
	    	o = new OpProject(op,op.getProjectVariables());
		else
			o = op;
		
		
		
		if(_distinct) {
			o = new OpDistinct(o);
		}
	    return o;
	}
	
	/**
	 * Decide if op1 is more or equally selective to op2
	 * @return True if op1 >= op2 or false otherwise
	 */
	private boolean first(OpSelection op1, OpSelection op2) {
		// A keyword always comes before a quad; two keywords are compared by keyword length and
		// two quads by estimated selectivity.
		if (op1 instanceof OpKeyword && op2 instanceof OpKeyword) {
			return first((OpKeyword)op1,(OpKeyword)op2);
		} else if (op1 instanceof OpKeyword){
			return true;
		} else if (op2 instanceof OpKeyword) {
			return false;
		} else {
			return first((OpQuad)op1,(OpQuad)op2);
		}
	}
	
	/**
	 * Compare two OpKeywords by their keyword length
	 */
	private boolean first(OpKeyword k1, OpKeyword k2) {
		// A longer keyword counts as more selective; equal lengths return true, so the current
		// order is kept.
		if (k1.getKeyword().toString().length() < k2.getKeyword().toString().length())
			return false;
		
		return true;
	}
	
	/**
	 * Compare two OpQuads by their estimates selectivity
	 */
	private boolean first(OpQuad oq1, OpQuad oq2){
		// The lower estimate goes first; a tie returns true, so the current order is kept.
		if (selectivity(oq1.getQuad()) <= selectivity(oq2.getQuad()))
			return true;
		
		return false;
	}
	
	/* Subject Selectivity */
	public static final double SUBJECT_RESOURCE_SELECTIVITY = 0.005;
	/**
	 * Factors for each quad position are multiplied together, with a variable counting as 1.0; a
	 * lower product means fewer expected matches.
	 */
	public static final double SUBJECT_BNODE_SELECTIVITY = 0.002;
	/* Predicate Selectivity */
	public static final double PREDICATE_SELECTIVITY = 0.04;
	public static final double PREDICATE_RDFTYPE_SELECTIVITY = 0.2;
	/* Object Selectivity */
	public static final double OBJECT_RESOURCE_SELECTIVITY = 0.004;
	public static final double OBJECT_RDFTYPE_SELECTIVITY = 0.15;
	public static final double OBJECT_BNODE_SELECTIVITY = 0.001;
	public static final double OBJECT_LITERAL_SELECTIVITY = 0.01;
	/* Context Selectivity */
	public static final double CONTEXT_SELECTIVITY = 0.01;
	
	/**
	 * A predicate equal to this resource switches the predicate factor to
	 * PREDICATE_RDFTYPE_SELECTIVITY and the factor for a resource object to
	 * OBJECT_RDFTYPE_SELECTIVITY.
	 */
	protected static final Resource RDFTYPE = new Resource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	
	/**
	 * Calculate the selectivity of a quad based on its nodes
	 * @param q The quad
	 * @return Selectivity estimate from 0.0-1.0 (lower values are more selective) 
	 */
	private double selectivity(Quad q) {
		double sel=0.0;
		boolean rdftype = false;
		
		if (q.getSubject() instanceof Variable)
			sel = 1.0;
		else if (q.getSubject() instanceof Resource)
			sel = SUBJECT_RESOURCE_SELECTIVITY;
		else if (q.getSubject() instanceof BNode)
			sel = SUBJECT_BNODE_SELECTIVITY;
		else 
			sel = 0.0;
		
		if (q.getPredicate() instanceof Variable)
			sel *= 1.0;
		else if (q.getPredicate() instanceof Resource) {
			if (q.getPredicate().equals(YARSAlgebraTransformer.RDFTYPE)) {
				sel *= PREDICATE_RDFTYPE_SELECTIVITY;
				rdftype = true;
			} else {
				sel *= PREDICATE_SELECTIVITY;
			}
		} else 
			sel = 0.0;
		
		if (q.getObject() instanceof Variable)
			sel *= 1.0;
		else if (q.getObject() instanceof Resource) {
			if (rdftype)
				sel *= OBJECT_RDFTYPE_SELECTIVITY;
			else
				sel *= OBJECT_RESOURCE_SELECTIVITY;
		} else if (q.getObject() instanceof BNode) {
			sel *= OBJECT_BNODE_SELECTIVITY;
		} else if (q.getObject() instanceof Literal) {
			Literal l = (Literal) q.getObject();
			// A literal object's factor is divided by the length of its toString form, so longer
			// literals count as more selective; a toString of 10 characters gives 0.01 / 10 =
			// 0.001.
			sel *= OBJECT_LITERAL_SELECTIVITY / l.toString().length();
		} else 
			sel = 0.0;
		
		if (q.getContext() instanceof Variable)
			sel *= 1.0;
		else if (q.getContext() instanceof Resource)
			sel *= CONTEXT_SELECTIVITY;
		else 
			sel = 0.0;
		
		return sel;
	}
	
	/**
	 * Get the complement of the variables
	 * @param set1 Project variables
 	 * @param set2 Consider variables
	 * @return The variables in set1, but not in set2
	 */
	public static ArrayList<Variable> getComplementVariables(ArrayList<Variable> set1, ArrayList<Variable> set2) {
		ArrayList<Variable> ans = new ArrayList<Variable>();
		
		if (set1 != null && set1.size() != 0)
			if (set2 != null && set2.size() != 0) {
				for (Variable v : set1) {
					if (!set2.contains(v))
						ans.add(v);
				}
			} else {
				ans.addAll(set1);
			}

		return ans;
	}
	
	/**
	 * Union of both lists without duplicates: set1's variables first in their order, then the new
	 * ones from set2; a null list counts as empty. Example: [?a, ?b] and [?b, ?c] give [?a, ?b,
	 * ?c].
	 */
	public static ArrayList<Variable> getUniqueVariables(ArrayList<Variable> set1, ArrayList<Variable> set2) {
		ArrayList<Variable> ans = new ArrayList<Variable>();
		
		if (set1 != null)
			for (Variable v: set1)
				if (!ans.contains(v))
					ans.add(v);
		
		if (set2 != null)
			for (Variable v: set2)
				if (!ans.contains(v))
					ans.add(v);
		
		return ans;
	}
	
	/**
	 * Returns the variables of set1 that also occur in set2, in set1's order and without
	 * duplicates; if either list is null the result is empty.
	 */
	public static ArrayList<Variable> getCommonVariables(ArrayList<Variable> set1, ArrayList<Variable> set2) {
		ArrayList<Variable> ans = new ArrayList<Variable>();
		
		if (set1 != null && set2 != null)
			for (Variable v : set1)
				if (set2.contains(v) && !ans.contains(v))
					ans.add(v);
		
		return ans;
	}
	
	/**
	 * Only a join of two selections can be found unnecessary. If the right operand has a projected
	 * variable the left lacks, the join is needed to bind it; otherwise requireRightOperator
	 * decides whether the right still restricts the left. Example: left (?x, <p>, ?y, ?c), right
	 * (?x, <q>, ?z, ?d) and projection [?y]: the right adds no projected variable, so the answer
	 * rests on requireRightOperator.
	 */
	private boolean requireJoin(OpJoin join) {	
		if (join.getLeftOperator() instanceof OpSelection && 
				join.getRightOperator() instanceof OpSelection) {
			ArrayList<Variable> pvs = join.getProjectVariables();
			ArrayList<Variable> cmp = getComplementVariables(join.getRightOperator().getVariables(),
					join.getLeftOperator().getVariables());
			cmp = getCommonVariables(cmp,pvs);
			
			if (cmp.size() == 0)
				return requireRightOperator((OpSelection)join.getLeftOperator(), 
						(OpSelection)join.getRightOperator(), join.getJoinVars());
			else
				return true;
		} else {
			return true;
		}
	}
	
	/**
	 * A ranged quad or keyword on the right is always kept. A keyword on the left is checked
	 * against the right quad directly; otherwise the two quads are compared position by position
	 * against the join variables.
	 */
	private boolean requireRightOperator(OpSelection l, OpSelection r, ArrayList<Variable> j) {		
		if (r instanceof OpRangedQuad || r instanceof OpKeyword) {
			return true; //TODO: Better analysis of quad if keyword exists
		}
		
		if (l instanceof OpKeyword) {
			return requireRightOperator((OpKeyword)l,((OpQuad)r).getQuad());
		} else if(l instanceof OpRangedQuad){
			return requireRightOperator(((OpRangedQuad)l).getQuad(),((OpQuad)r).getQuad(),j);
		} else {
			return requireRightOperator(((OpQuad)l).getQuad(),((OpQuad)r).getQuad(),j);
		}
	}
	
	/**
	 * The right quad is unnecessary only when its subject is the keyword's variable and its
	 * predicate, object and context are variables distinct from it and from each other, so the
	 * quad matches any statement about that subject. Example: a keyword on ?s with (?s, ?p, ?o,
	 * ?c) gives false; with (?s, ?p, ?p, ?c) it gives true.
	 */
	private boolean requireRightOperator(OpKeyword kw, Quad r) {
		Node n = kw.getNode();
		
		if (n instanceof Variable) {
			Variable v = (Variable) n;
			
			if (r.getSubject().equals(v)) {
				Node pred = r.getPredicate();
				if (pred instanceof Variable && !pred.equals(v)) {
					Node obj = r.getObject();
					if (obj instanceof Variable && !obj.equals(v) && !obj.equals(pred)) {
						Node con = r.getContext();
						if (con instanceof Variable && !con.equals(v) && !con.equals(pred) && !con.equals(obj)) {
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * The right quad is needed as soon as one position restricts the left; it can be dropped only
	 * when none of the four does.
	 */
	private boolean requireRightOperator(Quad l, Quad r, ArrayList<Variable> j) {
		if (restrict(l.getSubject(),r.getSubject(),j))
			return true;
		if (restrict(l.getPredicate(),r.getPredicate(),j))
			return true;
		if (restrict(l.getObject(),r.getObject(),j))
			return true;
		if (restrict(l.getContext(),r.getContext(),j))
			return true;
		
		return false;
	}
	
	/**
	 * A position restricts unless both nodes are equal, both are variables outside the join
	 * variables, or the right one is a variable outside the join variables. Example with join
	 * variables [?x]: left <a> and right ?y give false; left ?y and right <b> give true; left ?y
	 * and right ?x give true.
	 */
	private boolean restrict(Node l, Node r, ArrayList<Variable> j) {
		if (l.equals(r))
			return false;
		
		if (l instanceof Variable && r instanceof Variable) {
			if (!j.contains(l) && !j.contains(r))
				return false;
		}
		
		if (r instanceof Variable) {
			if (!j.contains(r))
				return false;
		}
		
		return true;
	}
}
