/*
 * Holds the state of one query: its form code, modifiers, selected variables, describe nodes,
 * construct template, WHERE pattern, ORDER BY keys, limit and offset. The state is filled in
 * through the setters. `getResultVars` resolves SELECT * by walking the pattern, and `toString`
 * rebuilds the text from the same fields. `deepCopy` copies the whole object graph through Java
 * serialisation.
 */
package org.semanticweb.yars2.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.order.OrderCondition;
import org.semanticweb.yars2.query.element.BasicGraphPattern;
import org.semanticweb.yars2.query.element.Element;
import org.semanticweb.yars2.query.element.Group;

/**
 * A parsed SPARQL query; toString gives it back as SPARQL with full IRIs.
 */
public class Query implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * `setType` takes any int. `toString` writes ASK for every code but the first three.
	 */
	public static final int SELECT=0, CONSTRUCT=1, DESCRIBE=2, ASK=3;

	int _type=SELECT;
	/**
	 * `_all` is set only by `setReturnAll` and cleared by `setSelect`. `isReturnAll` honours it
	 * only for SELECT.
	 */
	boolean _distinct, _reduced, _all;
	ArrayList<Variable> _vars=new ArrayList<Variable>();
	ArrayList<Node> _describe=new ArrayList<Node>();
	Element _construct;
	Element _where=new Group();
	ArrayList<OrderCondition> _order;
	/**
	 * -1 means unset. Only values >= 0 are printed, so LIMIT 0 does appear in the text.
	 */
	int _limit=-1, _offset=-1;

	/**
	 * Serialises to a byte array and reads it back. Every object reachable from the query must be
	 * Serializable, or `writeObject` throws.
	 */
	public static Query deepCopy(Query q) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		ObjectOutputStream oos=new ObjectOutputStream(bos);
		oos.writeObject(q);
		oos.close();
		return (Query)new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
	}

	public boolean isSelect(){
		return _type==SELECT;
	}

	public boolean isConstruct(){
		return _type==CONSTRUCT;
	}

	public boolean isDescribe(){
		return _type==DESCRIBE;
	}

	public boolean isAsk(){
		return _type==ASK;
	}

	public boolean isDistinct(){
		return _distinct;
	}

	public boolean isReduced(){
		return _reduced;
	}

	public boolean isOrdered(){
		return _order!=null && _order.size()>0;
	}

	/**
	 * True only for SELECT *.
	 */
	public boolean isReturnAll(){
		return _type==SELECT && _all;
	}

	/**
	 * The selected variables; for SELECT * the named variables of the pattern.
	 */
	public ArrayList<Variable> getResultVars(){
		// For SELECT * a fresh list is computed from the current pattern on each call. Otherwise
		// the stored list itself is returned, and changes made to it change the query.
		if(isReturnAll())
			return getVariables(_where, new ArrayList<Variable>());
		return _vars;
	}

	/**
	 * Dispatches on runtime type. Other element types add nothing. Variables keep first-seen
	 * order, duplicates and existential ones are skipped. For GRAPH ?g { ?s ?p ?o } the result is
	 * [?g, ?s, ?p, ?o], because a graph variable is added before its inner pattern.
	 */
	static ArrayList<Variable> getVariables(Object e, ArrayList<Variable> vars){
		if(e instanceof BasicGraphPattern){
			for(org.semanticweb.yars.nx.Triple t:(BasicGraphPattern)e)
				for(Node n:t.toArray())
					if(n instanceof Variable && !((Variable)n).isExistential() && !vars.contains(n))
						vars.add((Variable)n);
		}else if(e instanceof ArrayList){
			// Nested lists are walked element by element, in order.
			for(Object o:(ArrayList<?>)e)
				getVariables(o,vars);
		}else if(e instanceof org.semanticweb.yars2.query.element.Optional){
			getVariables(((org.semanticweb.yars2.query.element.Optional)e).getOptional(),vars);
		}else if(e instanceof org.semanticweb.yars2.query.element.Graph){
			org.semanticweb.yars2.query.element.Graph g=(org.semanticweb.yars2.query.element.Graph)e;
			if(g.getGraph() instanceof Variable && !vars.contains(g.getGraph()))
				vars.add((Variable)g.getGraph());
			getVariables(g.getElement(),vars);
		}
		return vars;
	}

	public Element getWhere(){
		return _where;
	}

	public void setWhere(Element where){
		_where=where;
	}

	public ArrayList<OrderCondition> getOrderByConditions(){
		return _order;
	}

	public void setOrderByConditions(ArrayList<OrderCondition> order){
		_order=order;
	}

	public void removeOrderByConditions(){
		_order=null;
	}

	public int getLimit(){
		return _limit;
	}

	public void setLimit(int limit){
		_limit=limit;
	}

	public int getOffset(){
		return _offset;
	}

	public void setOffset(int offset){
		_offset=offset;
	}

	public Element getConstructTemplate(){
		return _construct;
	}

	public void setConstructTemplate(Element template){
		_construct=template;
	}

	public ArrayList<Node> getDescribeNodes(){
		return _describe;
	}

	public void setType(int type){
		_type=type;
	}

	public void setTypeSelect(){
		_type=SELECT;
	}

	public void setSelect(ArrayList<Variable> vars){
		_vars=vars;
		_all=false;
	}

	/**
	 * Leaves `_vars` as it is. `toString` prints * instead of them.
	 */
	public void setReturnAll(){
		_all=true;
	}

	public void setDistinct(){
		_distinct=true;
	}

	public void setReduced(){
		_reduced=true;
	}

	public String toString(){
		StringBuffer buf=new StringBuffer();
		if(_type==SELECT){
			buf.append("SELECT ");
			if(_distinct)
				buf.append("DISTINCT ");
			if(_reduced)
				buf.append("REDUCED ");
			if(_all)
				buf.append("* ");
			else for(Variable v:_vars)
				buf.append(v.toN3()+" ");
		}else if(_type==CONSTRUCT){
			buf.append("CONSTRUCT "+_construct+" ");
		}else if(_type==DESCRIBE){
			buf.append("DESCRIBE ");
			for(Node n:_describe)
				buf.append(n.toN3()+" ");
		}else
			buf.append("ASK ");
		// Relies on each element's `toString` for the pattern text.
		buf.append("WHERE "+_where);
		if(isOrdered()){
			buf.append(" ORDER BY");
			for(OrderCondition oc:_order)
				buf.append(" "+oc);
		}
		if(_limit>=0)
			buf.append(" LIMIT "+_limit);
		if(_offset>=0)
			buf.append(" OFFSET "+_offset);
		return buf.toString();
	}
}
