/*
 * Base class for filter expression trees: each node keeps its sub-operators in _args and, in
 * matching order, the variables they need in _vars. Leaves are Noop nodes wrapping a constant or a
 * variable. evaluate takes one value per collected variable, gives each subtree its own slice in
 * argument order, and hands the results to the subclass's executeOperation. replaceVars, bindVars
 * and copy walk the whole tree recursively.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.filter.noop.Noop;

/**
 * Abstract class to represent an operation on variables.
 *
 */
public abstract class FilterOperator extends Operator {
	/**
	 * Argument order here fixes how evaluation values are matched to variables.
	 */
	protected ArrayList<FilterOperator> _args;
	
	public static final String XSD="http://www.w3.org/2001/XMLSchema#";
	public static final Resource BOOLEAN=new Resource(XSD+"boolean");
	public static final Resource STRING=new Resource(XSD+"string");
	public static final Resource DATETIME=new Resource(XSD+"dateTime");
	public static final Resource OPERATOR=new Resource("http://sw.deri.org/2006/07/yars2/concepts#Operator");
	
	/**
	 * Keeps the given list itself, not a copy. A variable Noop adds its variable and any other
	 * child adds all its variables, so a variable used twice is listed twice and needs two values.
	 */
	public FilterOperator(ArrayList<FilterOperator> args){
		_args=args;
		_vars = new ArrayList<Variable>();
		
		for(FilterOperator n : _args){
			if(n instanceof Noop){
				Node node=((Noop) n).getNode();
				if(node instanceof Variable)
					_vars.add((Variable)node);
			}else
				_vars.addAll(n.getVariables());
		}
	}
	
	/**
	 * Same collection as the list constructor, but into fresh lists; the argument count is not
	 * checked here.
	 */
	public FilterOperator(FilterOperator... arg) {
		_vars = new ArrayList<Variable>();
		_args = new ArrayList<FilterOperator>();
		
		for(FilterOperator n : arg){
			_args.add(n);
			if(n instanceof Noop){
				Node node=((Noop) n).getNode();
				if(node instanceof Variable)
					_vars.add((Variable)node);
			}else
				_vars.addAll(n.getVariables());
		}
	}
	
	
	public FilterOperator(){
		_args = new ArrayList<FilterOperator>();
		_vars = new ArrayList<Variable>();
	}
	
	
	/**
	 * Unlike the constructors, a Noop is not special-cased; its variables come from its own
	 * getVariables.
	 */
	public void addArgument(FilterOperator n){
		_args.add(n);
		_vars.addAll(n.getVariables());
	}
	
	/**
	 * ns needs exactly one value per _vars entry, in order; null passes only when no variables are
	 * needed. Values are removed from the front of ns, emptying the caller's list. Example: args
	 * [Noop(?x), Noop(c), child needing ?y and ?z] with ns [a, b, d] give valargs [a, c,
	 * child.evaluate([b, d])].
	 */
	public Node evaluate(ArrayList<Node> ns) throws UnsupportedArgumentException {
		if(ns!=null || _vars.size()==0){
			if(ns!=null && ns.size()!=_vars.size())
				throw new UnsupportedArgumentException("Number of valuation arguments ("+ns.size()+") do not equal variables ("+_vars.size()+") for "+getClass().getSimpleName()+" operator.");
		}else
			throw new UnsupportedArgumentException("Number of valuation arguments (0) do not equal variables ("+_vars.size()+") for "+getClass().getSimpleName()+" operator.");
			
		
		ArrayList<Node> valargs=new ArrayList<Node>();
		
		for(FilterOperator n : _args){
			if(n instanceof Noop){
				Node node=((Noop) n).getNode();
				if(node instanceof Variable)
					valargs.add(ns.remove(0));
				else
					valargs.add(node);
			}else {
				// The child's variable count decides how many leading values form its own
				// valuation.
				int size=n.getVariables().size();
				ArrayList<Node> ns2=new ArrayList<Node>(size);
				
				for(int i=0;i<size;i++){
					ns2.add(ns.remove(0));
				}
				
				valargs.add(n.evaluate(ns2));
			}
		}
		
		return executeOperation(valargs);
	}
	
	/**
	 * Array form of the same walk: i marks the next unread value, and the array is left unchanged.
	 */
	public Node evaluate(Node[] ns) throws UnsupportedArgumentException {
		if(ns!=null || _vars.size()==0){
			if(ns!=null && ns.length!=_vars.size())
				throw new UnsupportedArgumentException("Number of valuation arguments ("+ns.length+") do not equal variables ("+_vars.size()+") for "+getClass().getSimpleName()+" operator.");
		}else
			throw new UnsupportedArgumentException("Number of valuation arguments (0) do not equal variables ("+_vars.size()+") for "+getClass().getSimpleName()+" operator.");
			
		
		ArrayList<Node> valargs=new ArrayList<Node>();
		int i=0;
		for(FilterOperator n : _args){
			if(n instanceof Noop){
				Node node=((Noop) n).getNode();
				if(node instanceof Variable){
					valargs.add(ns[i]);
					i++;
				}else
					valargs.add(node);
			}else{
				int size=n.getVariables().size();
				ArrayList<Node> ns2=new ArrayList<Node>(size);
				
				// Copies positions i to i+size-1 and moves i past them for the next argument.
				for(int j=i,upto=size+i;j<upto;j++){
					ns2.add(ns[j]);
					i++;
				}
				
				valargs.add(n.evaluate(ns2));
			}
		}
		
		return executeOperation(valargs);
	}
	
	
	/**
	 * Receives one already evaluated value per argument, in argument order.
	 */
	protected abstract Node executeOperation(ArrayList<Node> valargs) throws UnsupportedArgumentException;
	
	/**
	 * Renames entries of _vars and _vals through replaceMap, keeping unmapped ones, in new lists,
	 * then recurses into every argument.
	 */
	public void replaceVars(Map<Variable,Variable> replaceMap){
		ArrayList<Variable> newvars=new ArrayList<Variable>();
		
		if(_vars!=null){
			for(Variable v:_vars){
				Variable newv=replaceMap.get(v);
				if(newv!=null)
					newvars.add(newv);
				else
					newvars.add(v);
			}
			_vars=newvars;
		}
		
		if(_vals!=null){
			newvars=new ArrayList<Variable>();
			
			for(Variable v:_vals){
				Variable newv=replaceMap.get(v);
				if(newv!=null)
					newvars.add(newv);
				else
					newvars.add(v);
			}
			_vals=newvars;
		}					

		if(_args!=null){
			for(FilterOperator fo:_args)
				fo.replaceVars(replaceMap);	
		}
	}

	/**
	 * A variable bound to another Variable is renamed, one bound to any other node is dropped, an
	 * unbound one is kept; dropping shrinks _vars, so later evaluate calls expect fewer values.
	 */
	public void bindVars(Map<Variable,Node> bindMap){
		ArrayList<Variable> newvars=new ArrayList<Variable>();
		
		if(_vars!=null){
			for(Variable v:_vars){
				Node n = bindMap.get(v);
				if(n!=null) {
					if(n instanceof Variable) {
						newvars.add((Variable)n);					
					}
				} else
					newvars.add(v);
			}
			_vars=newvars;
		}
		
		if(_vals!=null){
			newvars=new ArrayList<Variable>();
			
			for(Variable v:_vals){
				Node n = bindMap.get(v);
				if(n!=null) {
					if(n instanceof Variable) {
						newvars.add((Variable)n);					
					}
				} else
					newvars.add(v);
			}
			_vals=newvars;
		}	
		
		if(_args!=null){
			for(FilterOperator fo:_args){
				fo.bindVars(bindMap);				
			}
		}
	}
	
	/**
	 * Shallow clone, then fresh copies of both variable lists and a recursive copy of each
	 * argument, so no list is shared with the original.
	 */
	public FilterOperator copy(){
		FilterOperator clone=null;
		try {
			clone=(FilterOperator) clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException("Should never be thrown (famous last words):\n"+cnse);
		}
		
		if(_vals!=null)
			clone._vals=(ArrayList<Variable>) _vals.clone();
		
		if(_vars!=null)
			clone._vars=(ArrayList<Variable>) _vars.clone();
		
		clone._args=new ArrayList<FilterOperator>();
		for(FilterOperator fo:_args){
			clone._args.add(fo.copy());
		}
		
		return clone;
	}
	
	public ArrayList<FilterOperator> getArguments(){
		return _args;
	}
	
	/**
	 * Only direct Noop arguments whose node is not a Variable; constants inside nested operators
	 * are skipped.
	 */
	public ArrayList<Noop> getConstants(){
		ArrayList<Noop> consts=new ArrayList<Noop>();
		
		for(FilterOperator fo:_args){
			if(fo instanceof Noop){
				Noop noop=(Noop) fo;
				if(!(noop.getNode() instanceof Variable))
					consts.add(noop);
			}
		}
		
		return consts;
	}
	
	@Override
	public String toString(){
		// Yields, for example, And( x , y ) from the class name and each argument's string.
		StringBuffer buf=new StringBuffer();
		buf.append(getClass().getSimpleName()+"(");
		Iterator<FilterOperator> iter=_args.iterator();
		while(iter.hasNext()){
			FilterOperator o=iter.next();
			buf.append(" "+o.toString()+" ");
			if(iter.hasNext())
				buf.append(",");
		}
		buf.append(")");
		return buf.toString();
	}

	@Override
	public ArrayList<Variable> getVariables() {
		return super.getVariables();
	}
}
