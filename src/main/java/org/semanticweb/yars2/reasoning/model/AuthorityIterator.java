package org.semanticweb.yars2.reasoning.model;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars2.reasoning.engine.inmem.Reasoner;

/**
 * Keeps the T-Box quads whose context (position 3) is authoritative for the terms they
 * constrain. A context is authoritative for blank nodes, literals, a URI that is the context
 * itself bar its fragment, and the URIs directly inside a context ending in "/"; the override
 * contexts are authoritative for everything. A subject that is not authoritative drops the
 * statement (quads without a context are dropped too). For the predicates that also act on
 * their object, a statement authoritative on one side only is rewritten to the _nao (object not
 * authoritative) or _nas (subject not authoritative) predicate; equivalentClass, equivalentProperty and inverseOf
 * are kept when either side is authoritative. Counts are printed at the end.
 */
public class AuthorityIterator implements Iterator<Node[]>{
	
	private Iterator<Node[]> _in;
	private PrintStream _out;
	private HashSet<String> _overrides = new HashSet<String>();
	private Node[] _current;
	private long _countin = 0, _countout = 0, _countrewritten = 0;
	
	public AuthorityIterator(Iterator<Node[]> in, PrintStream out){
		this(in, null, out);
	}
	
	/**
	 * @param overrides contexts always taken as authoritative, or null
	 */
	public AuthorityIterator(Iterator<Node[]> in, String[] overrides, PrintStream out){
		_in = in;
		_out = out;
		if(overrides != null)
			for(String o:overrides)
				_overrides.add(o);
		getNext();
	}
	
	private void getNext(){
		_current = null;
		while(_in.hasNext()){
			Node[] na = _in.next();
			_countin++;
			if(na.length < 4)
				continue;
			Node p = na[1];
			boolean subj = isAuthoritative(na[0], na[3]), obj = isAuthoritative(na[2], na[3]);
			if(p.equals(OWL.EQUIVALENTCLASS) || p.equals(OWL.EQUIVALENTPROPERTY) || p.equals(OWL.INVERSEOF)){
				if(!subj && !obj)
					continue;
				if(!subj)
					p = new Resource(p.toString()+Reasoner.NA_SUBJ);
				else if(!obj)
					p = new Resource(p.toString()+Reasoner.NA_OBJ);
			}else if(!subj)
				continue;
			else if(!obj && (p.equals(OWL.SOMEVALUESFROM) || p.equals(OWL.ONPROPERTY) || p.equals(RDF.FIRST)))
				p = new Resource(p.toString()+Reasoner.NA_OBJ);
			if(p != na[1]){
				_countrewritten++;
				na = new Node[]{na[0], p, na[2], na[3]};
			}
			_countout++;
			_current = na;
			return;
		}
	}
	
	private boolean isAuthoritative(Node term, Node context){
		if(!(term instanceof Resource) || _overrides.contains(context.toString()))
			return true;
		String t = stripFragment(term.toString()), c = stripFragment(context.toString());
		if(t.equals(c))
			return true;
		return c.endsWith("/") && t.startsWith(c) && t.indexOf('/', c.length()) == -1;
	}
	
	private static String stripFragment(String uri){
		int i = uri.indexOf('#');
		return i == -1 ? uri : uri.substring(0, i);
	}

	public boolean hasNext() {
		if(_current == null && _out != null){
			_out.println("Kept "+_countout+" authoritative TBox statements from "+_countin+" input, "
					+_countrewritten+" of them rewritten to _nas/_nao.");
			_out.flush();
			_out = null;
		}
		return _current != null;
	}

	public Node[] next() {
		if(_current == null)
			throw new NoSuchElementException();
		Node[] ans = _current;
		getNext();
		return ans;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
