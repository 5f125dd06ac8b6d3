/*
 * Applies owl:allValuesFrom restrictions in rounds over an on-disk index whose lines are grouped
 * by subject. addStatement tags each accepted statement with the current round. It skips rdf:type
 * owl:Thing and rdfs:Resource, because the iterator adds those to every subject itself.
 * performReasoning advances the round and wraps the prepared index in AVFIterator. The iterator
 * reads one subject at a time and splits its types and property edges into new ones (written in
 * the previous round) and older ones. From these it emits rdf:type statements for the objects of
 * restricted properties, joining only where at least one side is new.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.Hashtable;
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
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.XValuesFrom;

public class AllValuesFromReasoner extends OnDiskReasoner{
	/**
	 * Concept index consulted for the allValuesFrom restrictions of each type a subject has.
	 */
	private PersistantConceptIndex _ci;
	/**
	 * Index of the allValuesFrom rule; it configures the base class and selects the context of
	 * every emitted statement.
	 */
	public static int RULE=Reasoner.RULES.get(OWL.ALLVALUESFROM).intValue();
	
	public AllValuesFromReasoner(String dir, PersistantConceptIndex ci) throws IOException{
		super(dir,RULE);
		_ci=ci;
	}
	
	/**
	 * Statements rejected by unique and the universal types are not stored. Every other statement
	 * is written with a context holding the current round, which the iterator later compares
	 * against the round to tell new from old.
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
		
		// The round is raised before reading, so lines written during the previous round carry
		// _round-1 and count as new: lines tagged 3 are new when round 4 reads them.
		_round++;
		_addedRound=0;
		Iterator<Node[]> in = prepareIndex(sai);
		
		return new AVFIterator(in);
	}
	
	
	/**
	 * Lazily yields inferences one subject batch at a time: the constructor loads the first batch,
	 * and next loads the following one as soon as the current batch is exhausted.
	 */
	public class AVFIterator implements Iterator<Node[]>{
		private Iterator<Node[]> _current;
		private Iterator<Node[]> _in;
		/**
		 * First line of the next subject, read while closing the previous subject and replayed at
		 * the start of the next batch.
		 */
		private Node[] _lastRead=null;
		
		public AVFIterator(Iterator<Node[]> in){
			_in=in;
			getNextBatch();
		}
		
		public boolean hasNext() {
			// False if the input was empty, or if getNextBatch reached the end without inferring
			// anything and left the exhausted batch in place.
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
		
		/**
		 * Reads until one subject yields at least one inference or the input ends; subjects that
		 * infer nothing have their sets discarded.
		 */
		public void getNextBatch(){
			if(!_in.hasNext()&&_lastRead==null)
				return;
			
			// Sorted with NodeComparator.NC, so duplicate inferences within a batch collapse into
			// one.
			TreeSet<Node[]> stmts=new TreeSet<Node[]>(NodeComparator.NC);
			Node oldsubj=null;
			Node[] line=null;
			TreeSet<Node> types=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> edges=new Hashtable<Node, TreeSet<Node>>();
			
			TreeSet<Node> newtypes=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> newedges=new Hashtable<Node, TreeSet<Node>>();
			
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
					// At end of input done is set while line still holds the last statement, so
					// the last subject is closed here as well. A subject with no old statements is
					// new this round, so the universal types count as new and can fire
					// restrictions on owl:Thing; otherwise they count as old.
					if(types.size()==0&&edges.size()==0){
						newtypes.add(OWL.THING);
						newtypes.add(RDFS.RESOURCE);
					}else{
						types.add(OWL.THING);
						types.add(RDFS.RESOURCE);
					}
						
					newtypes=removeOld(newtypes,types);
					newedges=removeOld(newedges,edges);
					
					// Old types joined with old edges were already handled in an earlier round, so
					// work is done only for a new type with any edge, or a new edge with any type.
					if((newtypes.size()>0&&(edges.size()+newedges.size())>0)||
							(newedges.size()>0&&(types.size()+newtypes.size())>0)){
						// New types join with both old and new values of the restricted property.
						// Example: new type C, where C has allValuesFrom D on p, with edges s p a
						// (old) and s p b (new), gives a rdf:type D and b rdf:type D.
						for(Node type: newtypes){
							org.semanticweb.yars2.reasoning.model.concepts.Class c =_ci.getClass(type);
							if(c!=null&&c.getAllValuesFrom()!=null&& c.getAllValuesFrom().size()>0)
								for(XValuesFrom avf : c.getAllValuesFrom()){
									Property onp=avf.getOnProperty();
									org.semanticweb.yars2.reasoning.model.concepts.Class onc=avf.getOnClass();
									if(onp!=null&&onc!=null){
										Node pn=onp.getURI();
										Node cn=onc.getURI();
										TreeSet<Node> objs=edges.get(pn);
										TreeSet<Node> newobjs=newedges.get(pn);
										if(objs==null)
											objs=new TreeSet<Node>();
										if(newobjs!=null&& newobjs.size()>0)
											objs.addAll(newobjs);
										if(objs!=null)
											for(Node o: objs){
												Node[] out={o,RDF.TYPE,cn,Reasoner.PRIMITIVES_CONTEXT[RULE]};
												stmts.add(out);
											}
									}
								}
						}

						// Old types join only with new values, since their old values were joined
						// in an earlier round.
						for(Node type: types){
							org.semanticweb.yars2.reasoning.model.concepts.Class c =_ci.getClass(type); 
							if(c!=null&&c.getAllValuesFrom()!=null&& c.getAllValuesFrom().size()>0)
								for(XValuesFrom avf :c.getAllValuesFrom()){
									Property onp=avf.getOnProperty();
									org.semanticweb.yars2.reasoning.model.concepts.Class onc=avf.getOnClass();
									if(onp!=null&&onc!=null){
										Node pn=onp.getURI();
										Node cn=onc.getURI();
										TreeSet<Node> objs=newedges.get(pn);
										if(objs!=null)
											for(Node o: objs){
												Node[] out={o,RDF.TYPE,cn,Reasoner.PRIMITIVES_CONTEXT[RULE]};
												stmts.add(out);
											}
									}
								}
						}
						
						if(stmts.size()>0){
							_current=stmts.iterator();
							// line already belongs to the next subject, so it is kept for the next
							// call; at end of input nothing is kept.
							_lastRead=done?null:line;
							return;
						}
					}
				
					types=new TreeSet<Node>();
					edges=new Hashtable<Node, TreeSet<Node>>();
					newtypes=new TreeSet<Node>();
					newedges=new Hashtable<Node, TreeSet<Node>>();
					oldsubj=line[0];
				}
				// Also runs right after a subject is closed, so the current line seeds the sets of
				// the next subject.
				JoinIndexContext jic = JoinIndexContext.parse((Resource)line[3]);
				
				if(line[1].equals(RDF.TYPE)){
					// A type written in the previous round is new unless it is already recorded as
					// old.
					if(jic.getRound()==_round-1&&!types.contains(line[2]))
						newtypes.add(line[2]);
					else
						types.add(line[2]);
				}else{					
					if(jic.getRound()==_round-1){
						TreeSet<Node> objs=newedges.get(line[1]);
						if(objs==null){
							objs=new TreeSet<Node>();
							newedges.put(line[1], objs);
						}
						objs.add(line[2]);
					}else{
						TreeSet<Node> objs=edges.get(line[1]);
						if(objs==null){
							objs=new TreeSet<Node>();
							edges.put(line[1], objs);
						}
						objs.add(line[2]);
					}
				}
			}
		}
	}
	
}
