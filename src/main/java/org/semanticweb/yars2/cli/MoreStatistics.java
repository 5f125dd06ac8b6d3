/*
 * Computes statistics over a quad collection by walking two sorted copies in step. count reads the
 * SPOC file subject by subject. For each non-schema subject, checkInlinks moves a shared lookahead
 * through the OCSP file to the quads whose object matches that subject. Counters, predicate and
 * namespace tallies, per-class records and distributions of context and inlink counts build up in
 * instance fields, and the print methods report them afterwards. The lookahead never rewinds and
 * fields are never reset after the constructor, so both files must be sorted and count must run
 * once before printing.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.ontology.OntologyHandler;

public class MoreStatistics{
	public static final Resource RDFTYPE=new Resource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	public static final Resource OWLCLASS=new Resource ("http://www.w3.org/2002/07/owl#Class");
	public static final Resource RDFSCLASS=new Resource("http://www.w3.org/2000/01/rdf-schema#Class");
	public static final Resource RDFPROPERTY=new Resource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property");
	public static final Resource FOAFPERSON=new Resource("http://xmlns.com/foaf/0.1/Person");

	/**
	 * Used only to split type and predicate URIs into namespaces for _namespaces.
	 */
	private OntologyHandler _oh=new OntologyHandler(null);
	
	ClassCount _classes;
	Count<Node> _predicates;
	Count<Node> _livelinks;
	Count<Integer> _concount;
	Count<Integer> _inlink;
	Count<String> _namespaces;
	/**
	 * The OCSP quad that has been read but not yet passed. It is kept between checkInlinks calls
	 * and stays null until the first call.
	 */
	Node[] _prevOCSP;
	/**
	 * Set once the last OCSP quad has been consumed and tallied.
	 */
	boolean _ocspEnd;
	
	/**
	 * _instances counts finished subject runs. _lines counts every SPOC quad read, including those
	 * dropped for OCUpdatePOCS.OCCONTEXT.
	 */
	int _instances;
	int _lines;
	int _bnodes;
	int _uris;
	int _objects;
	int _oliterals;
	int _obnodes;
	int _ouris;
	int _deadbnodes;
	/**
	 * Dead objects are OCSP objects the lookahead passes with no SPOC subject matching them;
	 * literals are never counted as dead.
	 */
	int _deaduris;
	int _nlbnodes;
	/**
	 * Subjects for which checkInlinks found no matching OCSP quad. Schema subjects are never
	 * checked, so they never land here.
	 */
	int _nluris;
	int _livelnks;
	int _ocsplines;
	int _properties;
	int _owlclass;
	int _rdfsclass;
	/**
	 * Bumped for each URI subject and for each URI object no subject matched, so a URI that is
	 * both subject and object counts once.
	 */
	int _uniqueuris;
	
	/**
	 * Needs exactly two paths, SPOC first and OCSP second. Any exception is printed and main
	 * returns.
	 */
	public static void main(String[] args) {
		if(args.length!=2){
			usage();
		}
		try {
			MoreStatistics stats=new MoreStatistics();
			NodeBlockInputStream nbisSPOC=new NodeBlockInputStream(args[0]);
			Iterator<Node[]> spoc=new QuadStringScanIterator(nbisSPOC);
			NodeBlockInputStream nbisOCSP=new NodeBlockInputStream(args[1]);
			Iterator<Node[]> ocsp=new QuadStringScanIterator(nbisOCSP);
			stats.count(spoc, ocsp);
			stats.printStats();
			stats.printClasses();
			stats.printPredicates();
			nbisSPOC.close();
			nbisOCSP.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void usage(){
		System.err.println("usage: java MoreStatistics spoc.idx ocsp.idx");
		System.err.println("File should be sorted spoc and sorted ocsp");
		System.exit(-1);
	}
	
	/**
	 * Compares the OCSP lookahead against a one-element array holding the current subject.
	 */
	NodeComparator _nc;
	
	public MoreStatistics(){
		_nc=new NodeComparator();
		_classes=new ClassCount();
		_predicates=new Count<Node>();
		_concount=new Count<Integer>();
		_inlink=new Count<Integer>();
		_livelinks=new Count<Node>();
		_namespaces=new Count<String>();
		_prevOCSP=null;
		
		_instances=0;
		_lines=0;
		_bnodes=0;
		_uris=0;
		_oliterals=0;
		_obnodes=0;
		_ouris=0;
		_deadbnodes=0;
		_deaduris=0;
		_livelnks=0;
		_ocsplines=0;
		_properties=0;
		_owlclass=0;
		_rdfsclass=0;
		_uniqueuris=0;
	}
	
	public void count(Iterator<Node[]> spoc, Iterator<Node[]> ocsp) throws IOException, ParseException{
		Node[] quad=null;
		Node oldSub=null;
		// Distinct contexts and rdf:type objects of the current subject; both are replaced once
		// that subject is finished.
		TreeSet<Node> cons=new TreeSet<Node>();
		TreeSet<Node> types=new TreeSet<Node>();
		
		// After the last quad is read, the body runs once more with that quad still held, only to
		// flush the final subject.
		boolean done=!spoc.hasNext();
		// Marks the current subject as typed rdf:Property, rdfs:Class or owl:Class. Such subjects
		// skip the inlink check and, for URIs, the context tallies.
		boolean schema=false;
		while(!done){
			done=!spoc.hasNext();
			
			if(!done){
				_lines++;
				quad=spoc.next();
				// Quads in this context are counted in _lines but add nothing to any subject's
				// contexts, types or predicates.
				if(quad[3].equals(OCUpdatePOCS.OCCONTEXT)){
					continue;
				}
			}
			if(_lines%1000000==0){
				System.err.println("SPOC Done " + _lines);
			}
			if(oldSub==null){
				oldSub=quad[0];
			}else if(!oldSub.equals(quad[0]) || done){
				_instances++;
				//only if we're not reading schema we check the links
				int concount=cons.size();
				if(!schema){
					// Subjects arrive in ascending order, matching the object order of OCSP, which
					// the forward-only lookahead relies on.
					if(!checkInlinks(ocsp, oldSub, cons)){
						//so we don't find an inlink
						_inlink.add(new Integer(0));
						if(oldSub instanceof Resource){
							_nluris++;
						}else if(oldSub instanceof BNode){
							_nlbnodes++;
						}
					}
				}else{
					System.out.println("Not checking inlinks for " + oldSub + " which is schema");
				}
				
				cons=new TreeSet<Node>();
				// Blank-node subjects add to class totals without a context count. URI subjects
				// also record concount in the overall and per-class context distributions, unless
				// they are schema.
				if(oldSub instanceof BNode){
					_bnodes++;
					for(Node n: types){
						_classes.add(n);
					}
				}else if(oldSub instanceof Resource){
					_uris++;
					_uniqueuris++;
					
					if(!schema){
						_concount.add(new Integer(concount));
						if(concount>100000){
							System.out.println("Got a large context count of "+concount +" for " + oldSub);
						}
						for(Node n: types){
							_classes.add(n, concount);
						}
					}else{
						System.out.println("Not adding contexts for " + oldSub + " which is schema");
					}
				}else{
					System.err.println("oldSub is a " + oldSub.getClass().getName());
				}
				
				types=new TreeSet<Node>();
				oldSub=quad[0];
				// Reset here because the flag described oldSub; the new subject's types set it
				// again below.
				schema=false;
			}
			// When done, quad is the last one, already tallied in the previous pass, so the loop
			// stops before counting it twice.
			if(done)
				break;
			
			cons.add(quad[3]);
			if(quad[1].equals(RDFTYPE)){
				types.add(quad[2]);
				//check if it's a property or a class
				if(quad[2].equals(RDFPROPERTY)){
					schema=true;
					_properties++;
				}else if(quad[2].equals(RDFSCLASS)){
					schema=true;
					_rdfsclass++;
				}else if(quad[2].equals(OWLCLASS)){
					schema=true;
					_owlclass++;
				}
				if(quad[2] instanceof Resource){
					_namespaces.add(_oh.getNamespace((Resource)quad[2]));
				}else{
					System.err.println("Type " + quad[2].toN3() + " not resource but " + quad[2].getClass().getName());
				}
			}
			
			_predicates.add(quad[1]);

			if(quad[1] instanceof Resource){
				String namespace=_oh.getNamespace((Resource)quad[1]);
				if(namespace!=null && !namespace.equals("")){
					_namespaces.add(_oh.getNamespace((Resource)quad[1]));
				}
			}else{
				System.err.println("Type " + quad[1].toN3() + " not predicate but " + quad[1].getClass().getName());
			}
		}
		// With no subject, comp stays below zero, so this call drains the rest of OCSP and tallies
		// each remaining object, with URIs and blank nodes counted as dead. It returns at once if
		// the end was already reached.
		checkInlinks(ocsp,null,new TreeSet<Node>());
	}
	
	/**
	 * Moves the shared lookahead up to sub, tallying the objects it passes, and returns true if
	 * quads with object sub follow. Those quads' contexts go into cons; their distinct
	 * non-rdf:type subjects feed the live-link counts and the inlink distribution. With sub null
	 * it only drains the stream.
	 */
	public boolean checkInlinks(Iterator<Node[]> ocsp, Node sub, TreeSet<Node> cons){
		//ocsp quads are object, context, subject, predicate,
		//sorted in that order
		Node[] s=new Node[1];
		if(sub!=null){
			s[0]=sub;
		}

		// The first call primes the lookahead. An empty OCSP file ends the process with status 0.
		if(_prevOCSP==null){
			if(ocsp.hasNext()){
				_prevOCSP=ocsp.next();
				_ocsplines++;
			}else{
				System.err.println("Cannot read OCSP, is it empty?");
				System.exit(0);
			}
		}
		
		if(_ocspEnd){
			return false;
		}
		// Defaults to -1 so a null sub always advances, as if every quad sorted before it.
		int comp=-1;
		if(sub!=null){
			comp=_nc.compare(_prevOCSP, s);
		}
		boolean found=comp==0;
		
		// The lookahead already sorts after sub, so sub has no inlinks. No quad is consumed.
		if(comp>0){
			return found;
		}
		
		while(ocsp.hasNext() && comp<0){
			Node oldObj=_prevOCSP[0];
			_prevOCSP=ocsp.next();
			// Quads in OCUpdatePOCS.OCCONTEXT are not counted in _ocsplines and leave comp
			// unchanged.
			if(_prevOCSP[1].equals(OCUpdatePOCS.OCCONTEXT)){
				continue;
			}
			
			_ocsplines++;
			if(_ocsplines%1000000==0){
				System.err.println("OCSP Done " + _ocsplines);
			}
			if(sub!=null){
				comp=_nc.compare(_prevOCSP,s);
			}
			if(comp==0){
				found=true;
			}
			// An object is tallied once, when the next quad has a different object. Objects passed
			// here sort before sub, so they count as dead.
			if(!oldObj.equals(_prevOCSP[0])){
				if(oldObj instanceof Resource){
					_uniqueuris++;
					_ouris++;
					_deaduris++;
				}else if(oldObj instanceof Literal){
					_oliterals++;
				}else if(oldObj instanceof BNode){
					_obnodes++;
					_deadbnodes++;
				}
				_objects++;
			}
		}
		// At the end of OCSP the last object has no following quad to close its run, so it is
		// tallied here unless it may still match a later subject.
		if(!ocsp.hasNext() && comp<0){
			_ocspEnd=true;
			if(_prevOCSP[0] instanceof Literal){
				_oliterals++;
			}else if(_prevOCSP[0] instanceof Resource){
				_ouris++;
				if(!found){
					_uniqueuris++;
					_deaduris++;
				}
			}else if(_prevOCSP[0] instanceof BNode){
				_obnodes++;
				if(!found){
					_deadbnodes++;
				}
			}
			_objects++;
			return found;
		}

		if(!found){
			//found no inlinks...
			return found;
		}else{
			//started finding inlinks
			_objects++;
			// The matched object is tallied as live. _uniqueuris is not bumped because count
			// already counted a URI subject there.
			if(_prevOCSP[0] instanceof Resource){
				_ouris++;
			}else if(_prevOCSP[0] instanceof BNode){
				_obnodes++;
			}
		}
		
		//bumped the first occurence
		TreeSet<Node> subs=new TreeSet<Node>();

		// Consumes each quad whose object matches sub. For example, A p sub in contexts c1 and c2,
		// plus B q sub in c1, add c1 and c2 to cons, raise _livelnks by 2, record p and q once
		// each, and put 2 into _inlink.
		while(comp==0){
			cons.add(_prevOCSP[1]);
			if(cons.size()%100000==0){
				System.out.print("Added " + cons.size() + " context for quad ");
				for(Node n: _prevOCSP){
					System.out.print(n.toN3() + " ");
				}
				System.out.println(".");
			}
			
			if(!_prevOCSP[3].equals(RDFTYPE)){
				if(!subs.contains(_prevOCSP[2])){
					subs.add(_prevOCSP[2]);
					if(subs.size()%100000==0){
						System.out.print("Added " + subs.size() + " inlinks for quad ");
						for(Node n: _prevOCSP){
							System.out.print(n.toN3() + " ");
						}
						System.out.println(".");
					}
					_livelinks.add(_prevOCSP[3]);
					_livelnks++;
				}
			}

			// Marking the end makes later calls return false at once; the matched object was
			// already tallied above.
			if(!ocsp.hasNext()){
				_ocspEnd=true;
				break;
			}
			_prevOCSP=ocsp.next();
			if(_prevOCSP[1].equals(OCUpdatePOCS.OCCONTEXT)){
				continue;
			}

			_ocsplines++;
			if(_ocsplines%1000000==0){
				System.err.println("OCSP Done " + _ocsplines);
			}
			
			if(sub!=null){
				comp=_nc.compare(_prevOCSP,s);
			}
		}
		
		// Records 0 when every matched quad uses rdf:type, the same bucket count uses for subjects
		// with no inlink at all.
		_inlink.add(new Integer(subs.size()));
		return true;
	}
	
	/**
	 * Prints the scalar counters, then four distributions, each in descending order of frequency.
	 */
	public void printStats(){
		System.out.println("Number of SPOC quads " + _lines);
		System.out.println("Number of OCSP quads " + _ocsplines);
		System.out.println("Number of classes " + _classes.size());	
		System.out.println("Number of subjects " + _instances);
		System.out.println("Number of predicates " + _predicates.size());
		System.out.println("Number of objects " + _objects);
		System.out.println("Number of unique URIs (subj or obj) " + _uniqueuris);
		System.out.println("Number of live linking predicates " + _livelinks.size());
		System.out.println("Number of live links " + _livelnks);
		System.out.println("Number of anonymous nodes as subj " + _bnodes);
		System.out.println("Number of URI identified nodes as subj " + _uris);
		System.out.println("Number of URI identified nodes as obj " + _ouris);
		System.out.println("Number of anonymous nodes as obj " + _obnodes);
		System.out.println("Number of literals as obj " + _oliterals);
		System.out.println("Number of dead uris as obj " + _deaduris);
		System.out.println("Number of dead bnodes as obj " + _deadbnodes);
		System.out.println("Number of not linked uris as subj " + _nluris);
		System.out.println("Number of not linked bnodes as subj " + _nlbnodes);
		System.out.println("Number of instances of type rdf:Property " + _properties);
		System.out.println("Number of instances of type rdfs:Class " + _rdfsclass);
		System.out.println("Number of instances of type owl:Class " + _owlclass);
		System.out.println("\nContext distribution\n-------------------");
		_concount.printStats();
		System.out.println("\nInlink distribution\n-------------------");
		_inlink.printStats();
		System.out.println("\nLive linking predicates\n-------------------");
		_livelinks.printStats();
		System.out.println("\nNamespaces\n-------------------");
		_namespaces.printStats();
		System.out.println();
		
	}
	
	public void printClasses(){
		_classes.printStats();
	}
	
	public void printPredicates(){
		_predicates.printStats();
	}
	
	/**
	 * Counts occurrences per key in a Hashtable. For example, add(p) twice and add(q) once gives
	 * p→2 and q→1, and size() reports 2 distinct keys, not 3 adds.
	 */
	public static class Count<T>{
		Hashtable<T,Integer> _ht;
		
		public Count(){
			_ht=new Hashtable<T,Integer> ();
		}
		
		public void add(T id){
			if(_ht.containsKey(id)){
				Integer i=_ht.get(id);
				_ht.put(id, new Integer(i.intValue()+1));
			}else{
				_ht.put(id, new Integer(1));
			}
		}
		
		public void printStats(){
			printStats(true);
		}
		
		/**
		 * Copies the entries into a TreeSet that orders them by count, highest first and then by
		 * key, or by key alone; both orders need keys that are Comparable.
		 */
		public void printStats(boolean orderByCount){
			Iterator<Map.Entry<T,Integer>> it=_ht.entrySet().iterator();
			TreeSet<Map.Entry<T,Integer>> ts;
			if(orderByCount){
				ts=new TreeSet<Map.Entry<T,Integer>> (new OccuranceComparator());
			}else{
				ts=new TreeSet<Map.Entry<T,Integer>> (new KeyComparator());
			}
			
			while(it.hasNext()){
				Map.Entry<T,Integer> e=it.next();
				ts.add(e);
			}
			System.out.println("# number of statements a node occurs in"+
				"         how often the first condition is true");
			for(Map.Entry<T, Integer> e: ts){
				System.out.println(e.getKey() + "\t" + e.getValue());
			}
		}
		
		public void printStats(int normaliseCount){
			printStats(true, normaliseCount);
		}
		
		/**
		 * Divides each count by normaliseCount as doubles, so 3 with 4 prints 0.75, and 0 yields
		 * Infinity instead of throwing.
		 */
		public void printStats(boolean orderByCount, int normaliseCount){
			Iterator<Map.Entry<T,Integer>> it=_ht.entrySet().iterator();
			TreeSet<Map.Entry<T,Integer>> ts;
			if(orderByCount){
				ts=new TreeSet<Map.Entry<T,Integer>> (new OccuranceComparator());
			}else{
				ts=new TreeSet<Map.Entry<T,Integer>> (new KeyComparator());
			}
			
			while(it.hasNext()){
				Map.Entry<T,Integer> e=it.next();
				ts.add(e);
			}
			for(Map.Entry<T, Integer> e: ts){
				System.out.println(e.getKey() + "\t" + (double)e.getValue().intValue()/(double)normaliseCount);
			}
		}
		
		/**
		 * Follows Hashtable iteration order, so lines come out unsorted.
		 */
		public String toString(){
			StringBuffer s=new StringBuffer();
			Iterator<Map.Entry<T,Integer>> it=_ht.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<T,Integer> e=it.next();
				s.append(e.getKey() + "\t" + e.getValue() + "\n");
			}
			return s.toString();
		}
		
		public int size(){
			return _ht.size();
		}
	}
	
	/**
	 * Keyed by the rdf:type object. Each add creates the ClassInfo on first sight, increments it
	 * and stores it back.
	 */
	public class ClassCount{
		Hashtable<Node,ClassInfo> _ht;
		public ClassCount(){
			_ht=new Hashtable<Node,ClassInfo> ();
		}
		
		/**
		 * Blank-node subject variant: it bumps the subject count and the blank-node tally but
		 * records no context count.
		 */
		public void add(Node id){
			ClassInfo ci=null;
			if(_ht.containsKey(id)){
				ci=_ht.get(id);
			}else{
				ci=new ClassInfo();
			}
			ci.increment();
			ci.incrementBNode();
			_ht.put(id, ci);
		}
		
		/**
		 * Counts a subject of class id under the URI tally and records its context count.
		 */
		public void add(Node id, int concount){
			ClassInfo ci=null;
			if(_ht.containsKey(id)){
				ci=_ht.get(id);
			}else{
				ci=new ClassInfo();
			}
			ci.increment();
			ci.incrementURI();
			ci.incrementContextCount(concount);
			_ht.put(id, ci);
		}
		
		/**
		 * Orders by subject count ascending, unlike the descending order of Count, with
		 * NodeComparator on the class node breaking ties.
		 */
		public void printStats(){
			Iterator<Map.Entry<Node,ClassInfo>> it=_ht.entrySet().iterator();
			TreeSet<Map.Entry<Node,ClassInfo>> ts;
			ts=new TreeSet<Map.Entry<Node,ClassInfo>> (new OccuranceComparator());
			
			while(it.hasNext()){
				Map.Entry<Node,ClassInfo> e=it.next();
				ts.add(e);
			}
			for(Map.Entry<Node, ClassInfo> e: ts){
				System.out.println(e.getKey() + "\t" + e.getValue()+"\n");
			}
		}
		
		public int size(){
			return _ht.size();
		}
		
		/**
		 * _count starts null, but add always increments a ClassInfo before storing it, so the
		 * comparator never reads a null count.
		 */
		public class ClassInfo{
			private ClassInfo(){
				_concount=new Count<Integer>();
			}
			
			/**
			 * number of subjects in class
			 */
			Integer _count;
			public Count<Integer> _concount;
			
			//unique uris and bnodes of SUBJECT
			int _uris;
			int _bnodes;
			
			{
				_count=null;
				_uris=0;
				_bnodes=0;
			}
			
			public void increment(){
				if(_count==null){
					_count=new Integer(1);
				}else{
					_count=new Integer(_count.intValue()+1);
				}
			}
			
			public void incrementContextCount(int concount){
				_concount.add(concount);
			}
			
			public void incrementURI(){
				_uris++;
			}
			
			public void incrementBNode(){
				_bnodes++;
			}
			
			public String toString(){
				StringBuffer s=new StringBuffer();
				s.append("count:"+_count+"\nuris:"+_uris+"\nbnodes:"+_bnodes);
				s.append("\nconcount:\n"+_concount.toString());
				return s.toString();
			}
		}
		
		private class OccuranceComparator implements Comparator<Map.Entry<Node,ClassInfo>>{
			
			public int compare(Map.Entry<Node,ClassInfo> m1, Map.Entry<Node,ClassInfo> m2) {
				ClassInfo ci1=m1.getValue();
				ClassInfo ci2=m2.getValue();
	
				int diff= ci1._count.intValue()-ci2._count.intValue();
				if(diff!=0){
					return diff;
				}
				
				Node[] n1=new Node[1];
				n1[0]=m1.getKey();
				Node[] n2=new Node[1];
				n2[0]=(m2.getKey());
				
				return new NodeComparator().compare(n1, n2);
			}
		}
	}
	
	/**
	 * Sorts by count descending, so (a,5) comes before (b,2). Equal counts fall back to key order,
	 * so the TreeSet keeps such entries apart as long as their keys compare unequal.
	 */
	public static class OccuranceComparator<T extends Comparable<? super T>> implements Comparator<Map.Entry<T,Integer>>{
		
		public int compare(Map.Entry<T,Integer> m1, Map.Entry<T,Integer> m2) {
			int count1=m1.getValue().intValue();
			int count2=m2.getValue().intValue();
			//flipped, highest first
			int diff=count2-count1;
			if(diff!=0){
				return diff;
			}
			
			T n1=m1.getKey();
			T n2=m2.getKey();
			
			return n1.compareTo(n2);
		}
	}
	
	/**
	 * Sorts by key only, ignoring the counts.
	 */
	public static class KeyComparator<T extends Comparable<? super T>> implements Comparator<Map.Entry<T,Integer>>{
		
		public int compare(Map.Entry<T,Integer> m1, Map.Entry<T,Integer> m2) {
			T n1=m1.getKey();
			T n2=m2.getKey();
			
			return n1.compareTo(n2);
		}
	}

}
