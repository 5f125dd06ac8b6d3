/*
 * Keeps, per predicate, an in-memory adjacency index of direct edges, and uses it to compute
 * transitive chains and write closures. addTransitiveEdge links a subject element to an object
 * element, creating entries on demand, and throws once the number of predicates and nodes reaches
 * an optional limit. getTransitiveChain walks the links depth-first from one node.
 * writeTransitiveClosure walks from every indexed node and writes each reachable pair, with
 * inverse copies if asked, to a block output stream.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class TransitivityIndex {

	/**
	 * Hop bound handed to the recursive walk.
	 */
	public static final int MAX_HOPS=Integer.MAX_VALUE;
	
	/**
	 * Maps predicate to node to the element holding that node's direct successors.
	 */
	protected Hashtable<Node,Hashtable<Node,TransitiveElement>> _tindex;
	/**
	 * -1 means no limit.
	 */
	protected int _limit=-1;
	/**
	 * Counts predicates and nodes created, not edges.
	 */
	protected int _added;
	
	/**
	 * Sum of successor-set sizes seen while walking from the current start node;
	 * writeTransitiveClosure resets it for each node and uses it only in log output.
	 */
	private int _direct=0;
	
	/**
	 * Number of start nodes walked by writeTransitiveClosure, kept across calls.
	 */
	private int _chain;
	
	public class IndexFullException extends Exception{

		private static final long serialVersionUID = 1L;

		public IndexFullException(){
			super();
		}
		
		public IndexFullException(String msg){
			super(msg);
		}
	}
	
	public TransitivityIndex(){
		_tindex = new Hashtable<Node,Hashtable<Node,TransitiveElement>>();
	}
	
	public TransitivityIndex(int limit){
		_tindex = new Hashtable<Node,Hashtable<Node,TransitiveElement>>();
		_limit=limit;
	}
	
	public void addTransitiveEdge(Node subject, Node predicate, Node object) throws IndexFullException {
		// Transitive edge to self not allowed
		if(subject.equals(object))
			return;
		
		// Checked before anything is created, so once the limit is reached even an edge between
		// existing nodes throws; the self-edge test above runs first and never throws. Example:
		// with limit 3, one edge a p b creates three entries, so the next call throws.
		if(_limit!=-1 && _added >= _limit)
			throw new IndexFullException("TransitiveIndex full. Limit set at "+_limit+" nodes. Added "+_added+" nodes.");
		
		Hashtable<Node,TransitiveElement> propertyHT = _tindex.get(predicate);
		
		if(propertyHT==null){
			_added++;
			propertyHT = new Hashtable<Node,TransitiveElement>();
			_tindex.put(predicate, propertyHT);
		}
		
		TransitiveElement subj = propertyHT.get(subject);
		
		if(subj==null){
			_added++;
			subj = new TransitiveElement(subject);
			propertyHT.put(subject,subj);
		}
		
		TransitiveElement obj = propertyHT.get(object);
		
		if(obj==null){
			_added++;
			obj = new TransitiveElement(object);
			propertyHT.put(object, obj);
		}
		
		// Only the direct link is stored; reachability is computed on demand by
		// getTransitiveChain.
		subj.addElement(obj);
	}
	
	
	/**
	 * For every predicate and node, writes one line from the node to each other node reachable
	 * from it, and returns the number of forward lines. With writeInvs, each line is followed by
	 * its object-first copy under an INV_ORDER context. writeDirect is passed to the walk as
	 * getDirect, and output follows hashtable order, so it is unsorted.
	 */
	public int writeTransitiveClosure(String conroot, int round, int iteration, boolean writeInvs, boolean writeDirect, NodeBlockOutputStream nbos) throws IOException{
		Set<Map.Entry<Node,Hashtable<Node,TransitiveElement>>> entries = _tindex.entrySet();
		
		JoinIndexContext context = new JoinIndexContext(conroot,round,iteration);
		JoinIndexContext invcontext=null;
		
		int stmts=0;
		
		if(writeInvs)
			invcontext=new JoinIndexContext(conroot,round,iteration,TransitiveReasoner.INV_ORDER);
		
		Node[] line = new Node[4];
		
		int max=0;
		Node maxns=null, maxnp=null;
		
		for(Map.Entry<Node,Hashtable<Node,TransitiveElement>> e : entries){
			Node property = e.getKey();
			Hashtable<Node,TransitiveElement> propLT = e.getValue();
			
			line[1]=property;
			
			Set<Map.Entry<Node,TransitiveElement>> propentries = propLT.entrySet();
			for(Map.Entry<Node,TransitiveElement> prope:propentries){
				_chain++;
				
				Node subj = prope.getKey();
				TransitiveElement trans = prope.getValue();
				_direct=0;
				int ts;
				// The chain includes the start node, and writeTransitiveChain skips it. Example
				// with main's edges: the walk from 3 reaches 4, 5, 6, 0, 1, 2 and returns to 3,
				// giving 6 forward lines.
				TreeSet<Node> chain = getTransitiveChain(trans,writeDirect);
				ts=writeTransitiveChain(subj, chain, property, context, invcontext, nbos);					
				stmts+=ts;
				// Tracks the largest output from a single node, for logging only.
				if(ts>max){
					max=ts;
					maxns=subj;
					maxnp=property;
					System.out.println("Found new max chain containing "+max+" output stmts and "+_direct+" input stmts.");
				}
			} 
		}
		
		System.err.print("Wrote "+stmts+" ");
		if(writeInvs)
			System.err.print("and their inverses ");
		System.err.println("from transitivity in-memory index.");
		System.out.println("Analysed "+_chain+" chains.");
		System.out.println("Found longest chain - wrote "+stmts+" stmts.");

		return stmts;
	}
	
	/**
	 * The property and value must both be indexed, because the lookups are used without null
	 * checks.
	 */
	public void printDirectTransitiveChain(Node property, Node value, PrintStream out){
		Hashtable<Node,TransitiveElement> propels = _tindex.get(property);
		TransitiveElement tel = propels.get(value);
		
		TreeSet<Node> done = new TreeSet<Node>();
		done.add(value);
		out.println("Property "+property.toN3()+"\n");
		out.println("Value "+value.toN3());
		printDirectTransitiveChain(tel,done,out);
		out.flush();
	}
	
	/**
	 * Prints a node's direct successors, then recurses into each one not yet in done, so each node
	 * is expanded at most once, even in a cycle.
	 */
	public void printDirectTransitiveChain(TransitiveElement tel, TreeSet<Node> done, PrintStream out){
		
		out.print("Chain: ");
		for(TransitiveElement n:tel.getTransitiveElements()){
			out.print(n.getNode().toN3());
		}
		out.println("\n");

		for(TransitiveElement n:tel.getTransitiveElements()){
			if(done.add(n.getNode())){ 
				out.println("Value "+n.getNode().toN3());
				printDirectTransitiveChain(n,done,out);
			}
		}
	}
	
	/**
	 * Returns the transitive chain starting from property and value, including
	 * the value itself, or null if the value is not indexed for the property.
	 */
	public TreeSet<Node> getTransitiveChain(Node property, Node value){
		// Uses getDirect true, which descends into each node once.
		return getTransitiveChain(property,value,true);
	}
	
	/**
	 * Returns the transitive chain starting from property and value, including
	 * the value itself, or null if the value is not indexed for the property.
	 */
	public TreeSet<Node> getTransitiveChain(Node property, Node value, boolean getDirect){
		Hashtable<Node,TransitiveElement> propHT = _tindex.get(property);
		if(propHT==null)
			return null;
		
		TransitiveElement te = propHT.get(value);
		
		if(te==null)
			return null;

		return getTransitiveChain(te,getDirect);
	}
	
	/**
	 * Seeds the chain with the start node, so a cycle back to it adds nothing and the walk stops
	 * there.
	 */
	private TreeSet<Node> getTransitiveChain(TransitiveElement te, boolean getDirect){
		TreeSet<Node> chain = new TreeSet<Node>();
		
		chain.add(te.getNode());
		
		getTransitiveChain(te,chain,getDirect,0,MAX_HOPS);
				
		return chain;
	}
	
	/**
	 * Depth-first walk that adds successors to trans. With getDirect true, a node is descended
	 * into only the first time it is added, which ends cycles; with getDirect false, only the
	 * top-level call also descends into already-seen successors, because all deeper calls pass
	 * true.
	 */
	private void getTransitiveChain(TransitiveElement te, TreeSet<Node> trans, boolean getDirect, int current, int maxHops){
		if(te==null || trans ==null)
			return;

		if(current==MAX_HOPS)
			return;
		
		TreeSet<TransitiveElement> tels = te.getTransitiveElements();
		
		_direct+=tels.size();
		
		for(TransitiveElement tel:tels){
			boolean unique = trans.add(tel.getNode());
			if(!getDirect || unique){ // when getting direct, don't traverse nodes more than once
				getTransitiveChain(tel,trans, true, current+1, maxHops);
			}
		} 		
	}
	
	/**
	 * Writes subj-predicate-n for every other node n of the chain, plus the
	 * inverse if invcontext is set. Returns the number of non-inverse
	 * statements written.
	 */
	private int writeTransitiveChain(Node subj, TreeSet<Node> transitive, Node predicate, Node context, Node invcontext, NodeBlockOutputStream nbos)
	throws IOException{
		Node[] line = new Node[4];
		line[1] = predicate;

		int stmts=0;

		for(Node n: transitive){
			// Don't produce self-edges from 2 -> 3 -> 4 -> 2.
			if(n.equals(subj))
				continue;
			// All fields are set on every pass because the inverse branch overwrites positions 0,
			// 2 and 3.
			line[0] = subj;
			line[2] = n;
			line[3] = context;

			nbos.write(line);
			stmts++;
			if(invcontext!=null){
				line[0] = n;
				line[2] = subj;
				line[3] = invcontext;
				nbos.write(line);
			}
		}
		return stmts;
	}
	
	
	
	/**
	 * Demonstration: a cycle 0→1→…→6→0 with a shortcut 5→3 under one predicate. Every node reaches
	 * the other six, so 42 forward lines are written to the file deleteme, without inverses.
	 */
	public static void main(String[] args) throws IndexFullException, IOException{
		Node n0 = new BNode("0");
		Node n1 = new BNode("1");
		Node n2 = new BNode("2");
		Node n3 = new BNode("3");
		Node n4 = new BNode("4");
		Node n5 = new BNode("5");
		Node n6 = new BNode("6");
		
		Node p = new BNode("p");
		
		TransitivityIndex ti = new TransitivityIndex();
		ti.addTransitiveEdge(n0, p, n1);
		ti.addTransitiveEdge(n1, p, n2);
		ti.addTransitiveEdge(n2, p, n3);
		ti.addTransitiveEdge(n3, p, n4);
		ti.addTransitiveEdge(n4, p, n5);
		ti.addTransitiveEdge(n5, p, n6);
		ti.addTransitiveEdge(n6, p, n0);
		ti.addTransitiveEdge(n5, p, n3); 
		
		NodeBlockOutputStream test = new NodeBlockOutputStream("deleteme");
		ti.writeTransitiveClosure("http://blah.com", 1, 1, false, false, test);
		test.close();
		
		System.err.println(ti);
	}
}
