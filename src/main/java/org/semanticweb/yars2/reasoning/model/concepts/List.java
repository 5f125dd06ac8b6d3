/*
 * Collects the nodes of an RDF list in the order added, each tagged with an authorised flag, along
 * with the node the list ends on. isValid holds only when that tail was set to rdf:nil, so a list
 * whose tail was never set is not valid.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.util.ArrayList;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.RDF;

public class List extends Concept {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts with capacity 2; addValue without a flag stores the node as authorised.
	 */
	private ArrayList<AuthorisedNode> _values = new ArrayList<AuthorisedNode>(2);
	private Node _tailnode = null;
	
	public List (Node uri) {
		super(uri);
	}
	
	public void addValue(Node s, boolean auth){
		_values.add(new AuthorisedNode(s,auth));
	}
	
	public void addValue(Node s){
		_values.add(new AuthorisedNode(s,true));
	}
	
	public void addAllValues(Collection<AuthorisedNode> s){
		_values.addAll(s);
	}
	
	public ArrayList<AuthorisedNode> getValues(){
		return _values;
	}
	
	/**
	 * Checks if the List is complete (i.e. not containing a blank node at the end)
	 */
	public boolean isValid(){
		return RDF.NIL.equals(_tailnode);
	}
	
	/**
	 * Copies the nodes out in order and drops the authorised flags.
	 */
	public ArrayList<Node> getNodeValues(){
		ArrayList<Node> ns = new ArrayList<Node>();
		for(AuthorisedNode as : _values)
			ns.add(as._n);
		return ns;
	}
	
	public void setTailNode(Node tailnode){
		_tailnode = tailnode;
	}
	
	public Node getTailNode(){
		return _tailnode;
	}
	
	/**
	 * Non-static inner class, so each instance keeps a reference to the List that created it.
	 */
	public class AuthorisedNode implements java.io.Serializable{
		private static final long serialVersionUID = 1L;
		private Node _n;
		boolean _auth;
		
		public AuthorisedNode(Node n, boolean auth) {
			_n = n;
			_auth = auth;
		}
	
		public Node getNode(){
			return _n;
		}
		
		public boolean isAuthorised(){
			return _auth;
		}
	}	
}
