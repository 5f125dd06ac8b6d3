package org.semanticweb.yars2.query.transform;

import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperatorList;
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
import org.semanticweb.yars2.query.element.BasicGraphPattern;
import org.semanticweb.yars2.query.element.Element;
import org.semanticweb.yars2.query.element.Filter;
import org.semanticweb.yars2.query.element.Graph;
import org.semanticweb.yars2.query.element.Group;
import org.semanticweb.yars2.query.element.Optional;
import org.semanticweb.yars2.query.element.Union;

/**
 * <p>
 * This class implements a simple algebra converter, which takes a query
 * and transforms it into a Compiler tree, basically the SPARQL algebra.
 * </p>
 * 
 */
public class SPARQLAlgebraTransformer{
	/**
	 * Lowers a query into a Compiler tree.
	 * 
	 * @param query The query; cannot be null.
	 * 
	 * @return A Compiler tree.
	 */
	public Operator transform(Query query){
		Operator tree = transform(query.getWhere());
		return transformModifiers(query, tree);
	}

	/**
	 * The first phase of transformation: execute transform on
	 * certain types of sub elements. This method will handle
	 * UNION, GRAPH, Groups, and Basic Graph Patterns. Other
	 * elements yield null.
	 * 
	 * @param e An element to convert.
	 * 
	 * @return An Compiler tree.
	 */
	public Operator transform(Element e){
		// Any other element type, such as Filter or Optional, gives null here. Callers have to
		// lower those elements in context.
		if (e instanceof Union)
			return transform((Union)e);
		else if (e instanceof Group)
			return transform((Group)e);
		else if (e instanceof Graph)
			return transform((Graph)e);
		else if (e instanceof BasicGraphPattern)
			return transform((BasicGraphPattern)e);
		
		return null;
	}
	
	/**
	 * Lowers a union into an appropriate Compiler tree.
	 * 
	 * @param el union to lower.
	 * 
	 * @return A Compiler tree.
	 */
	private Operator transform(Union el){
		// A one-branch union returns its branch's tree unwrapped, with no OpUnion node.
		if (el.size()==1)
			return transform(el.get(0));
		
		Operator current = null;
		Iterator<Element> iter = el.iterator();
		// Branches fold left-deep: A, B, C become OpUnion(OpUnion(A,B),C). An empty union returns
		// null.
		while(iter.hasNext()){
			Element sub = iter.next();
			Operator op = transform(sub);
			if (current==null)
				current = op; //The first expression
			else {
				//Union two
				current = new OpUnion(current, op);
			}
		}
		
		return current;
	}
	
	/**
	 * <p>
	 * Lowers a group into an appropriate Compiler tree.
	 * </p><p>
	 * Adjacent Basic Graph Patterns are merged, Optionals become left
	 * joins, and all filters of the group are collected and applied
	 * on top of the resulting tree.
	 * </p>
	 * 
	 * @param group A group to lower.
	 * 
	 * @return A Compiler tree.
	 */
	private Operator transform(Group group){
		FilterOperatorList filters = new FilterOperatorList();
		// Starts from OpZ so that the first join simply yields the first real operator. A group
		// with no patterns stays OpZ.
		Operator current = new OpZ();
		BasicGraphPattern currentPattern = null;

		Iterator<Element> iter = group.listIterator();
		
		while (iter.hasNext()){
			Element e = iter.next();
			
			if (e instanceof BasicGraphPattern){
				BasicGraphPattern bgp = (BasicGraphPattern)e;
				// The first BGP of a run is kept as the accumulator. Later adjacent BGPs are
				// appended into that same object, so the group's own first BGP grows.
				if (currentPattern == null)
					currentPattern = bgp;
				else{
					currentPattern.addAll(bgp);
				}
			}else{
				// Filters are pulled out wherever they sit. This lets a filter between two BGPs
				// keep the run unbroken, and it scopes over the whole group.
				if (e instanceof Filter){
					Filter f = (Filter)e;
					filters.add(f.getFilter());
				}else{
					// Any other element ends the pattern run. The pending BGP must be joined
					// first, so that an Optional left-joins onto everything before it.
					if (currentPattern != null){
						Operator op = transform(currentPattern);
						current = join(current, op);
					}
					currentPattern = null;
					
					// The order of elements shapes the tree: A OPTIONAL{B} C gives
					// Join(LeftJoin(A,B),C).
					if (e instanceof Optional){
						Optional opt = (Optional) e;
						current = transform(opt, current);
					}else if (e instanceof Group || e instanceof Graph || e instanceof Union){
						Operator op = transform(e);
						current = join(current, op);
					}
				}
			}
		}
		
		// Flushes a BGP run that ends the group.
		if (currentPattern != null){
			Operator op = transform(currentPattern);
			current = join(current, op);
		}
		
		if(!filters.isEmpty()){
			if(current == null)
				current = new OpZ();
			current = new OpFilter(filters, current);
		}
		
		return current;
	}
	
	/**
	 * The Optional's top-level filter becomes the left-join condition instead of a filter on the
	 * right side. That way it is evaluated per left/right pairing.
	 */
	private Operator transform(Optional eltOpt, Operator current){
		Element sub = eltOpt.getOptional();

		Operator op = transform(sub);
		// Stays null when the optional part has no outer filter.
		FilterOperatorList exprs = null;
		
		if (op instanceof OpFilter) {
			OpFilter f = (OpFilter) op;
			Operator subOp = f.getSubOperator();
			if (subOp instanceof OpFilter) {
				throw new RuntimeException(
						"compile/Optional/nested filters - unfinished");
			} else {
				exprs = f.getFilterList();
				op = subOp;
			}
		}
		return new OpLeftJoin(current, op, exprs);
	}
	
	/**
	 * Lowers a Basic Graph Pattern into an Compiler tree.
	 * 
	 * @param pattern A Basic Graph Pattern.
	 * 
	 * @return An Compiler tree.
	 */
	private Operator transform(BasicGraphPattern pattern){
		// Every BGP maps to exactly one OpBGP, whatever its size.
		return new OpBGP(pattern);
	}

	/**
	 * Lowers a GRAPH keyword into an Compiler tree.
	 * 
	 * @param el A GRAPH element.
	 * 
	 * @return An Compiler tree.
	 */
	private Operator transform(Graph el){
		Node graph = el.getGraph();
		
		Operator sub = transform(el.getElement());
		return new OpGraph(sub,graph);
	}
	
	/**
	 * Lowers the modifiers of the query, given a current Compiler 
	 * tree. Covers the ORDER BY, SELECT, CONSTRUCT, DESCRIBE, ASK,
	 * DISTINCT, REDUCED, LIMIT and OFFSET parts. From the innermost
	 * to the outermost operator, a pattern
	 * <pre>
	 * Order
	 * Project / Construct / Describe / Ask
	 * Distinct
	 * Reduced
	 * Slice
	 * </pre>
	 * is generated.
	 * 
	 * @return Structural part, incl. modifiers.
	 */
	public Operator transformModifiers(Query query, Operator op){
		// Order is applied innermost, before projection. Sorting can therefore use variables that
		// are projected away.
		if (query.getOrderByConditions() != null && query.getOrderByConditions().size() > 0)
			op = new OpOrder(op, query.getOrderByConditions());
		
		// An explicit SELECT with an empty variable list throws rather than yield an empty
		// projection.
		if (query.isSelect() && !query.isReturnAll()){
			//Project
			if (query.getResultVars().size() == 0 && query.isSelect())
				throw new RuntimeException("No project variables");
			
			if (query.getResultVars().size() > 0) {
				op = new OpProject(op, query.getResultVars());
			}
		}else if (query.isReturnAll()){
			// SELECT * projects every variable the tree reports, except those flagged existential.
			ArrayList<Variable> project = new ArrayList<Variable>();
			for (Variable v: op.getVariables())
				if (!v.isExistential())
					project.add(v);
				
			op = new OpProject(op, project);
		}else if (query.isConstruct()){
			//Construct
			op = new OpConstruct(op,transformConstructTemplate(query.getConstructTemplate()));
		}else if (query.isDescribe()){
			op = new OpDescribe(op,query.getDescribeNodes());
		}else if(query.isAsk()){
			op = new OpAsk(op);
		}
		
		//Distinct
		if (query.isDistinct()){
			op = new OpDistinct(op);
		}
		
		//Reduced
		if (query.isReduced()){
			op = new OpReduced(op);
		}
		
		//Slice
		if (query.getLimit()>=0 || query.getOffset()>0){
			op = new OpSlice(op,query.getOffset(),query.getLimit());
		}
		
		return op;
	}
	
	/**
	 * Converts an element that is the contents of a CONSTRUCT
	 * into an ArrayList of triples. These triples form the
	 * new result graph. Note that the element is a special
	 * type of element wherein only Groups, GRAPHs and BGPs
	 * may occur; triples inside a GRAPH become quads.
	 *
	 * @param construct Element to be converted to an array of
	 * 					triples.
	 * @return ArrayList of triples 
	 */
	public ArrayList<Triple> transformConstructTemplate(Element construct){
		// Recurses through nested Groups and GRAPHs. Triples keep their encounter order.
		ArrayList<Triple> _template = new ArrayList<Triple>();

		if (construct instanceof Group){
			Group g = (Group) construct;
			for(Element e: g){
				_template.addAll(transformConstructTemplate(e));
			}
		}else if (construct instanceof BasicGraphPattern){
			BasicGraphPattern bgp = (BasicGraphPattern) construct;
			for (Triple t: bgp){
				_template.add(t);
			}
		}else if (construct instanceof Graph){
			Graph g = (Graph) construct;
			Node context = g.getGraph();
			Element e = g.getElement();
			ArrayList<Triple> trips = transformConstructTemplate(e);
			for(Triple t: trips){
				// Each template triple under GRAPH is wrapped with the GRAPH node as context. A
				// Quad can go into this list because it is stored as a Triple.
				_template.add(new Quad(t, context));
			}
		}else{
			// Filters, Optionals and Unions are rejected in a template.
			throw new RuntimeException("Cannot have "+construct.getClass().getSimpleName()+" element in construct template!");
		}

		return _template;
	}
	
	/**
	 * Joins the given two operators, but skips the join if one of the
	 * two is an OpZ node.
	 * 
	 * @param left Current operator, may be null.
	 * @param right Operator to be joined with the current one, may be null.
	 * 
	 * @return An operator that performs the join. If either of the two 
	 * 			operators are null or OpZ, the result is only the other operator.
	 */
	private Operator join(Operator left, Operator right) {
		if (left == null)
			return right;
		
		if (right == null)
			return left;
		
		// OpZ is the identity for join, so joining it adds no node.
		if (left instanceof OpZ) {
			return right;
		}
		if (right instanceof OpZ) {
			return left;
		}
		
		return new OpJoin(left, right);
	}
}
