/*
 * Finds candidate equivalent nodes in sorted quad indexes and writes them as owl:sameAs
 * statements. findIFPEquivalents scans a POCS index for nodes sharing one value of an inverse
 * functional property. With -fp, findFPEquivalents scans an SPOC index for resources that are
 * values of one functional property of the same subject. Both rely on the sort order, which keeps
 * matching rows adjacent. Groups go into a SameAsList printed once at the end, or with --direct
 * are streamed to the output file. Group-size statistics per predicate are kept in static
 * Distribution maps and printed to stdout.
 */
package org.semanticweb.yars2.cli;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.objcon.SameAsList;

public class OCGetEquivs {
	
	/**
	 * Predicate URIs read from the ifps and fps files, one whole line per Resource.
	 */
	private static TreeSet<Resource> _ifps = new TreeSet<Resource>();
	private static TreeSet<Resource> _fps = new TreeSet<Resource>();
	/**
	 * Per predicate, a count of how many groups of each size were found.
	 */
	private static Hashtable<Resource, Distribution> _cifps = new Hashtable<Resource,Distribution>();
	private static Hashtable<Resource, Distribution> _cfps = new Hashtable<Resource,Distribution>();
	/**
	 * Only created when --direct is absent, since the finders use them only when no writer is
	 * given.
	 */
	private static SameAsList _ifpsal;
	private static SameAsList _fpsal;
	private static final Resource OWLSAMEAS = new Resource("http://www.w3.org/2002/07/owl#sameAs");
	/**
	 * Counts owl:sameAs rows met in the POCS index in either output mode.
	 */
	private static int _owlSACount = 0;
	/**
	 * The sha1 of the null string
	 */
	private static final String NULL_SHA1 = "da39a3ee5e6b4b0d3255bfef95601890afd80709";
		
	public static void main(String[] args) throws FileNotFoundException, ParseException, IOException {		
	
	// Accepts 3 arguments, 4 ending in --direct, or, only when args[0] is -fp, 6 arguments or 7
	// ending in --direct.
	if(args.length==0 || (args.length!=3 && (args.length!=4 || !args[3].equals("--direct")) && ((args.length!=6 && (args.length!=7 || !args[6].equals("--direct"))) || !args[0].equals("-fp")))) {
		System.err.println("usage java OCGetEquivs inpocs.idx ifps.txt sameas.list [--direct]");
		System.err.println("or");
		System.err.println("usage java OCGetEquivs -fp inpocs.idx inspoc.idx ifps.txt fps.txt sameas.list [--direct]");
		System.err.println("where sameas.list is output of equivalence list, and second option performs consolidation also on Functional Properties given list in file fps.txt");
		System.err.println("the --direct option outputs directly to a file, where size is an issue");
		System.exit(0);
	}

	// In the -fp forms args[0] is the flag itself, so the paths start at index 1.
	String inpocs=null,inspoc=null,ifps=null,fps=null,output=null;
	boolean direct=false;
	if(args.length==3){
		inpocs=args[0];
		ifps=args[1];
		output=args[2];
	}else if(args.length==4 && args[3].equals("--direct")){
		inpocs=args[0];
		ifps=args[1];
		output=args[2];
		direct=true;
	}else if(args.length==6){
		inpocs=args[1];
		inspoc=args[2];
		ifps=args[3];
		fps=args[4];
		output=args[5];
	}else if(args.length==7&&args[6].equals("--direct")){
		inpocs=args[1];
		inspoc=args[2];
		ifps=args[3];
		fps=args[4];
		output=args[5];
		direct=true;
	}else{
		System.err.println("usage java OCGetEquivs inpocs.idx ifps.txt sameas.list [--direct]");
		System.err.println("or");
		System.err.println("usage java OCGetEquivs -fp inpocs.idx inspoc.idx ifps.txt fps.txt sameas.list [--direct]");
		System.err.println("where sameas.list is output of equivalence list, and second option performs consolidation also on Functional Properties given list in file fps.txt");
		System.err.println("the --direct option outputs directly to a file, where size is an issue");
		System.exit(0);
	}
		
	PrintWriter pw = new PrintWriter(new FileWriter(output));
	NodeBlockInputStream pocs = new NodeBlockInputStream(inpocs);
	BufferedReader br = new BufferedReader(new FileReader(ifps));
		
	//Add ifps to system
	String line;
	int i = 0;
	while ((line = br.readLine()) !=null) {
		Resource ifp = new Resource(line);
		_ifps.add(ifp);
		i++;
	}
	
	System.err.println("Added " +i+ " ifps to consolidation engine from file.");
	
	br.close();
	
	// After validation, six or more arguments only occur in the -fp forms.
	if(args.length>=6){
		 //Load fps
		 br = new BufferedReader(new FileReader(fps));
		 i=0;
		 while ((line = br.readLine())!= null) {
		 	Resource fp = new Resource(line);
			_fps.add(fp);
			i++;		
		 }
		 System.err.println("Added " + i + " fps to consolidation engine from file.");
		 br.close();		
	}
	
	// Without --direct, groups are kept in memory, summarised and printed at once. With --direct,
	// each pair is written as soon as its group closes, so nothing is retained.
	if(!direct){
		_ifpsal = new SameAsList();		
		// The finder returns true only when no group of two or more nodes was found.
		if(findIFPEquivalents(pocs))
			System.out.println("No equivalents found through IFPs.");
		int[] stats = _ifpsal.stats();
		System.out.println("IFP Same as list has " + stats[0] + " nodes and "+stats[1]+" rows.");
		SameAsList.Count rowdist = _ifpsal.rowDist();
		System.out.println("\nIFP Same As List Row Distribution");
		rowdist.printStats();
		
		_ifpsal.print(pw);
	}else
		if(findIFPEquivalents(pocs,pw))
			System.out.println("No equivalents found through IFPs.");
	
	
	System.out.println("Predicates VS. IFP Equivalencies found");
	// Hashtable iteration order is unspecified, so predicates print in no fixed order.
	Iterator<Entry<Resource,Distribution>> it = _cifps.entrySet().iterator();
	while(it.hasNext()){
		Entry<Resource,Distribution> e = it.next();
		System.out.println(e.getKey() + "\n-----------------");
		System.out.println("Total atomic equivalences" + e.getValue().totalCount());
		e.getValue().printStats();
		System.out.println("\n");	
	}
	
	// The FP pass appends to the same output after the IFP results.
	if(args.length>=6){
		//Look for FP equivs
		NodeBlockInputStream spoc = new NodeBlockInputStream(inspoc);
		// doing fps
		if(!direct){
			_fpsal = new SameAsList();
			if(findFPEquivalents(spoc))
				System.out.println("No equivalents found through FPs.");
			int[] stats = _fpsal.stats();
			System.out.println("FP Same as list has " + stats[0] + " nodes and "+stats[1]+" rows.");
			SameAsList.Count rowdist = _fpsal.rowDist();
			System.out.println("\nFP Same As List Row Distribution");
			rowdist.printStats();
						
			_fpsal.print(pw);
		}else
			if(findFPEquivalents(spoc,pw))
				System.out.println("No equivalents found through FPs.");
		
		System.out.println("Predicates VS. FP Equivalencies found");
		it = _cfps.entrySet().iterator();
		while(it.hasNext()){
			Entry<Resource,Distribution> e = it.next();
			System.out.println(e.getKey() + "\n-----------------");
			System.out.println("Total atomic equivalences" + e.getValue().totalCount());
			e.getValue().printStats();
			System.out.println("\n");
		}
	
	spoc.close();
	}
	
	
	System.out.println(_owlSACount + " equivalencies found through direct OWL:sameAs statements.");
	
	pocs.close();
	pw.close();
	}
	
	private static boolean findIFPEquivalents(NodeBlockInputStream nbis) throws IOException{
		return findIFPEquivalents(nbis,null);
	}
	
	/**
	 * In POCS order line[0] is the predicate, line[1] the value and line[3] the subject. Subjects
	 * of adjacent rows with the same IFP predicate and value are collected and flushed when the
	 * value or predicate changes. For example, rows (p,v1,c,a), (p,v1,c,b), (p,v2,c,d) flush {a,b}
	 * when v2 arrives and start {d}.
	 */
	private static boolean findIFPEquivalents(NodeBlockInputStream nbis, PrintWriter pw) throws IOException{
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);
		
		Resource predicate=null, oldPredicate=null;
		Node object=null,oldObject=null;
		TreeSet<Node> sameAs = new TreeSet<Node>();
		boolean isIFP = false;
		boolean done = true;
		
		while(qsi.hasNext()){
			Node[] line=qsi.next();
			// owl:sameAs statements are handled directly and skipped
			if(line[0].equals(OWLSAMEAS)){
				// Existing sameAs rows are kept as a pair of subject and object, without grouping.
				if(pw==null)_ifpsal.addSameAsPair(line[3], line[1]);
				else
					pw.println(line[1].toN3()+" "+OWLSAMEAS.toN3()+" "+line[3].toN3()+" "+OWLSAMEAS.toN3()+" .");
				_owlSACount++;
				continue;
			}
			if(line.length!=4) continue;
			// the following will only be true if it is a resource
			oldPredicate=predicate;
			if(line[0] instanceof Resource){
				predicate=(Resource)line[0];
				
				// A predicate change closes the group still open under the previous predicate and
				// value, then decides whether the new predicate is an IFP.
				if(oldPredicate==null || !oldPredicate.equals(predicate)){
					if(isIFP){ // coming from new predicate
						if(sameAs.size()>1){
							done=false;
							// Very large groups, over 500 members, are reported on stdout.
							if(sameAs.size()>500) System.out.println("Got "+oldPredicate.toString()+ " consolidating through value " + oldObject.toString() + " "+sameAs.size()+" elements.");
							Distribution c = _cifps.get(oldPredicate);
							if(c==null){
								c=new Distribution();
								c.add(sameAs.size());
								_cifps.put(oldPredicate,c);
							}else{
								c.add(sameAs.size());
								_cifps.put(oldPredicate,c);
							}
							if(pw==null)	_ifpsal.addSameAsList(sameAs);
							else{
								Iterator<Node> i = sameAs.iterator();
								// Writes the smallest member of the set against each other member
								// in TreeSet order. For example, {a,b,c} gives a-b and a-c. The
								// context term joins predicate and shared value with **ifp**.
								Node n=i.next();
								while(i.hasNext()){
									pw.println(n.toN3()+" "+OWLSAMEAS.toN3()+" "+i.next().toN3()+" <"+ oldPredicate+"**ifp**"+oldObject+"> .");
								}
							}
						}						
						sameAs=new TreeSet<Node>();
					}
					// Clearing object makes the first IFP row of the new predicate start a fresh
					// group below.
					object=null;
					//check its an ifp
					if(_ifps.contains(predicate)){
						System.err.println("In ifp territory. Predicate :"+predicate.toN3());
						isIFP=true;
					}else{
						isIFP=false;
					}
				}
				// add the data value just incase
				if(isIFP){
					oldObject=object;
					object=line[1];
					
					if(oldObject==null){
						sameAs=new TreeSet<Node>();
						sameAs.add(line[3]);
					}else if(oldObject.equals(object)){
						//lines which match up								
						// ignore the null string sha1												
						if(!(object.toString().length()<2||object.toString().equals(NULL_SHA1)))
							sameAs.add(line[3]);
					}else{

						// The value changed under the same predicate, so the finished group is
						// flushed with the old value and a new one starts with this subject.
						if(sameAs.size()>1){
							done=false;
							if(sameAs.size()>500) System.out.println("Got "+predicate.toString()+ " consolidating through value " + oldObject.toString() + " "+sameAs.size()+" elements.");
							Distribution c = _cifps.get(predicate);
							if(c==null){
								c=new Distribution();
								c.add(sameAs.size());
								_cifps.put(predicate,c);
							}else{
								c.add(sameAs.size());
								_cifps.put(predicate,c);
							}
							if(pw==null)	_ifpsal.addSameAsList(sameAs);
							else{
								Iterator<Node> i = sameAs.iterator();
								Node n=i.next();
								while(i.hasNext()){
									pw.println(n.toN3()+" "+OWLSAMEAS.toN3()+" "+i.next().toN3()+" <"+ predicate+"**ifp**"+oldObject+"> .");
								}
							}
						}						
						sameAs=new TreeSet<Node>();
						// found a potential same as
						sameAs.add(line[3]);
					}
				}
			} // end if resource
		}// end while not more ite
		// catch the last thing
		if(isIFP){
			if(sameAs.size()>1){
				done=false;
				Distribution c = _cifps.get(predicate);
				if(c==null){
					c=new Distribution();
					c.add(sameAs.size());
					_cifps.put(predicate,c);
				}else{
					c.add(sameAs.size());
					_cifps.put(predicate,c);
				}
				if(pw==null)	_ifpsal.addSameAsList(sameAs);
				else{
					Iterator<Node> i = sameAs.iterator();
					Node n=i.next();
					while(i.hasNext()){
						pw.println(n.toN3()+" "+OWLSAMEAS.toN3()+" "+i.next().toN3()+" <"+ predicate+"**ifp**"+oldObject+"> .");
					}
				}
			}
			sameAs=new TreeSet<Node>();
		}
		
		System.err.println("Done finding IFP equivalents.");
		return done;
	}
	
	private static boolean findFPEquivalents(NodeBlockInputStream nbis) throws IOException{
		return findFPEquivalents(nbis,null);
	}
	
	/**
	 * In SPOC order line[0] is the subject, line[1] the predicate and line[2] the object.
	 * Non-literal objects of one subject and FP predicate are grouped. For example, (s,p,o1,c) and
	 * (s,p,o2,c) give {o1,o2}.
	 */
	private static boolean findFPEquivalents(NodeBlockInputStream nbis,PrintWriter pw) throws IOException{

		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);
		
		Node subject=null, oldSubject=null;
		Resource predicate=null, oldPredicate=null;
		TreeSet<Node> sameAs = null;
		boolean isFP = false;
		boolean done = true;
		
		while(qsi.hasNext()){
			Node[] line=qsi.next();
			if(line.length!=4) continue;// assuming only FPs which are quads
			oldSubject=subject;
			subject=line[0];
			oldPredicate=predicate;
			if(line[1] instanceof Resource){// interested
				predicate=(Resource)line[1];
	
				// A change of subject or predicate closes the previous group.
				if(oldSubject==null || !oldSubject.equals(subject) || !oldPredicate.equals(predicate)){
					if(isFP){ // coming from new element
						if(sameAs.size()>1){
							done=false;
							Distribution c = _cfps.get(oldPredicate);
							if(c==null)
								c = new Distribution();
							c.add(sameAs.size());
							_cfps.put(oldPredicate,c);
							if(pw==null)
								_fpsal.addSameAsList(sameAs);
							else{
								Iterator<Node> i = sameAs.iterator();
								Node n=i.next();
								while(i.hasNext()){
									pw.println(n.toN3()+" "+OWLSAMEAS.toN3()+" "+i.next().toN3()+" <"+ oldPredicate+"**fp**"+oldSubject+"> .");
								}
							}
						}
						sameAs=new TreeSet<Node>();
					}
					// A fresh set is made only for FP predicates. For other predicates isFP is
					// false, so the old set is never read.
					if(_fps.contains(predicate)){
						// init sameAs
						sameAs=new TreeSet<Node>();
						System.err.println("In fp territory. Predicate :"+predicate.toN3());
						isFP=true;
					}else{
						isFP=false;
					}
				}
				
				// finally if its an FP consolidate
				if(isFP && !(line[2] instanceof Literal)){
					sameAs.add(line[2]);
				}
			} // end if resource
		}
		// farm out last loop
		if(isFP && sameAs.size()>1){
			done=false;
			if(pw==null)
				_fpsal.addSameAsList(sameAs);
			else{
				Iterator<Node> i = sameAs.iterator();
				Node n=i.next();
				while(i.hasNext()){
					pw.println(n.toN3()+" "+OWLSAMEAS.toN3()+" "+i.next().toN3()+" <"+ predicate+"**fp**"+subject+"> .");
				}
			}
			Distribution c = _cfps.get(predicate);
			if(c==null) c = new Distribution();
			c.add(sameAs.size());
			_cfps.put(predicate,c);
		}
		
		System.err.println("Done finding FP equivalents.");
			return done;
	}
	
	/**
	 * Maps a group size to the number of groups of that size.
	 */
	public static class Distribution{
		Hashtable<Integer,Integer> _ht;
		public Distribution(){
			_ht = new Hashtable<Integer,Integer>();
		}
		
		/**
		 * The first occurrence of a size stores 1, and each later one adds 1.
		 */
		public void add(Integer id){
			if(_ht.containsKey(id)){
				Integer i = _ht.get(id);
				_ht.put(id,new Integer(i.intValue()+1));
			}else
				_ht.put(id,new Integer(1));
		}
		
		/**
		 * Entries print most frequent first, and equal counts print in ascending size order.
		 */
		public void printStats(){
			Iterator<Entry<Integer,Integer>> it =_ht.entrySet().iterator();
			TreeSet<Entry<Integer,Integer>> ts = new TreeSet<Entry<Integer,Integer>>(new OccuranceComparator());
			
			while(it.hasNext()){
				Entry<Integer,Integer> e = it.next();
				ts.add(e);
			}
			
			for(Entry<Integer,Integer> e :ts){
				System.out.println(e.getKey()+"\t"+e.getValue());
			}
			
		}
		
		/**
		 * Sums count times (size minus one), the links needed to chain each group, pairing the two
		 * enumerations position by position. For example, {3→2, 2→5} gives 2·2 + 5·1 = 9.
		 */
		public int totalCount(){
			Enumeration<Integer> els = _ht.elements();
			Enumeration<Integer> keys = _ht.keys();
			int total = 0;
			while(els.hasMoreElements() && keys.hasMoreElements()){
				total += els.nextElement().intValue()*(keys.nextElement().intValue()-1);
			}
			
			return total;		
		}
		
		public String toString(){
			StringBuffer s = new StringBuffer();
			Iterator<Entry<Integer,Integer>> it =_ht.entrySet().iterator();
			while(it.hasNext()){
				Entry<Integer,Integer> e = it.next();
				s.append(e.getKey()+"\t"+e.getValue()+"\n");
			}
			return s.toString();
		}
		
		public int size(){
			return _ht.size();
		}
		
		/**
		 * used to print the distribution of equivs
		 *
		 */
		public class OccuranceComparator<T extends Comparable<? super T>>  implements Comparator<Entry<T, Integer>> {
			/**
			 * Orders by count descending, then by key ascending. For example, (2,5) sorts before
			 * (3,2) because 5 > 2.
			 */
			public int compare(Entry<T, Integer> m1, Entry<T, Integer> m2) {
				int count1 = m1.getValue();
				int count2 = m2.getValue();
				int diff = count2 - count1;
				if (diff != 0)
					return diff;
				T n1 = m1.getKey();
				T n2 = m2.getKey();
				return n1.compareTo(n2);
			}
		};

	}
}
