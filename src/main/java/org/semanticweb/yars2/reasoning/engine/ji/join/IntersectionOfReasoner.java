/*
 * Infers that a subject holding every member class of an intersection also has the class that the
 * intersection defines. addStatement tags accepted statements with the current round and drops
 * rdf:type owl:Thing and rdfs:Resource. performReasoning advances the round and wraps the prepared
 * index in IntersectionOfIterator. The iterator reads the rdf:type lines of one subject at a time
 * and ignores other predicates. It checks the intersections of each newly added type against the
 * subject's merged type set, so a match is emitted only when one of its members is new.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.model.concepts.Set;

public class IntersectionOfReasoner extends OnDiskReasoner{

	private PersistantConceptIndex _ci;
	/**
	 * Index of the intersectionOf rule; it configures the base class and selects the context of
	 * emitted statements.
	 */
	public static int RULE=Reasoner.RULES.get(OWL.INTERSECTIONOF).intValue();
	
	public IntersectionOfReasoner(String dir, PersistantConceptIndex ci) throws IOException{
		super(dir,RULE);
		_ci=ci;
	}

	/**
	 * The universal types are not stored because the iterator adds them to each subject itself;
	 * other statements carry the current round in their context.
	 */
	public void addStatement(Node[] q) throws IOException{
		if(!unique(q))
			return;
		
		if(q[1].equals(RDF.TYPE)&&
				(q[2].equals(OWL.THING)||
				q[2].equals(RDFS.RESOURCE)))
			return;
		
		_added++;_addedRound++;
		_hasChanged=true;
		JoinIndexContext rc = new JoinIndexContext(_contextStr+"/",_round);
		Node[] quad={q[0],q[1],q[2],rc};
		_current_input.write(quad);
	}

	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai)
			throws IOException, ParseException {
		// Raising the round first makes lines from the previous round read as _round-1, which the
		// iterator treats as new.
		_round++;
		_addedRound=0;
		
		Iterator<Node[]> in = prepareIndex(sai);
		return new IntersectionOfIterator(in);
	}

	
	/**
	 * Returns true when every member URI is in types, so an intersection with no members is always
	 * satisfied.
	 */
	private boolean checkIntersection(Set<org.semanticweb.yars2.reasoning.model.concepts.Class> i, TreeSet<Node> types){
		TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> elements=i.getElements();
		for(org.semanticweb.yars2.reasoning.model.concepts.Class c :elements){
			Node n=c.getURI();
			if(!types.contains(n))
				return false;
		}
		return true;
	}
	
	/**
	 * Lazily yields rdf:type inferences one subject batch at a time, replaying in _lastRead the
	 * first line of the subject that follows.
	 */
	public class IntersectionOfIterator implements Iterator<Node[]>{
		private Iterator<Node[]> _current;
		private Iterator<Node[]> _in;
		private Node[] _lastRead=null;
		
		public IntersectionOfIterator(Iterator<Node[]> in){
			_in=in;
			getNextBatch();
		}
		
		public boolean hasNext() {
			return _current!=null&&_current.hasNext();
		}
	
		public Node[] next() {
			Node[] current=_current.next();
			if(!_current.hasNext())
				getNextBatch();
			return current;
		}
	
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public void getNextBatch(){
			if(!_in.hasNext()&&_lastRead==null)
				return;
			
			TreeSet<Node[]> stmts=new TreeSet<Node[]>(NodeComparator.NC);
			Node oldsubj=null;
			Node[] line=null;
			TreeSet<Node> types=new TreeSet<Node>();
			
			TreeSet<Node> newtypes=new TreeSet<Node>();

			boolean done=false;
			while (!done){
				if(_lastRead!=null){
					line=_lastRead;
					_lastRead=null;
				}else if(_in.hasNext()){
					line=_in.next();
				}else
					done=true;

				// input is grouped by subject; infer once all statements of a subject are read
				if(oldsubj==null)
					oldsubj=line[0];
				else if(!oldsubj.equals(line[0])||done){
					// A subject with no old types is new this round, so the universal types count
					// as new and can trigger intersections that contain owl:Thing.
					if(types.size()==0){
						newtypes.add(OWL.THING);
						newtypes.add(RDFS.RESOURCE);
					}else{
						types.add(OWL.THING);
						types.add(RDFS.RESOURCE);
					}
					newtypes=removeOld(newtypes,types);
					// Types are merged after filtering, so the membership test sees old and new
					// types together.
					types.addAll(newtypes);
					if(newtypes.size()>0){
						// Only intersections reachable from a new type are checked, since ones
						// whose members were all old matched in an earlier round. Example: old
						// type A, new type B and intersection {A,B} defining C give subject
						// rdf:type C.
						for(Node type: newtypes){
							org.semanticweb.yars2.reasoning.model.concepts.Class c =_ci.getClass(type);
							if(c!=null&&c.getInIntersections()!=null){
								ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> is=c.getInIntersections();
								if(is!=null&&is.size()>0)
									for(Set<org.semanticweb.yars2.reasoning.model.concepts.Class> i :is){
										Node sc=i.getSubjectClass().getURI();
										if(checkIntersection(i,types)){
											// oldsubj is the subject just closed; line already
											// belongs to the next subject.
											Node[] out={oldsubj,RDF.TYPE,sc,Reasoner.PRIMITIVES_CONTEXT[RULE]};
											stmts.add(out);
										}
									}
							}
						}
					
						if(stmts.size()>0){
							_current=stmts.iterator();
							// The pending line is kept for the next call unless the input has
							// ended.
							_lastRead=done?null:line;
							return;
						}
					}
					types=new TreeSet<Node>();
					newtypes=new TreeSet<Node>();
					oldsubj=line[0];
				}

				// Only rdf:type lines are recorded; lines with other predicates are read but
				// ignored.
				JoinIndexContext jic = JoinIndexContext.parse((Resource)line[3]);
				if(line[1].equals(RDF.TYPE)){
					if(jic.getRound()==_round-1)
						newtypes.add(line[2]);
					else
						types.add(line[2]);
				}
			}
		}
	}
}
