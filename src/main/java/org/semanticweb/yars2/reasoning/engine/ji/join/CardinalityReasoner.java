/*
 * Infers owl:sameAs between a subject's values of a property when one of its types restricts that
 * property to cardinality or maxCardinality one. It works in rounds over an on-disk index whose
 * lines are grouped by subject. performReasoning advances the round, resets the per-round counters
 * and wraps the prepared index in CardinalityIterator. The iterator reads one subject at a time
 * and splits its types and edges into new ones (from the previous round) and older ones. For each
 * restricted type it links the first value in sorted order to every other value.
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
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.Property;

public class CardinalityReasoner extends OnDiskReasoner{
	private PersistantConceptIndex _ci;
	/**
	 * CRULE configures the base class; CRULE and MCRULE together choose the context of each
	 * emitted owl:sameAs statement.
	 */
	public static int CRULE=Reasoner.RULES.get(OWL.CARDINALITY).intValue();
	public static int MCRULE=Reasoner.RULES.get(OWL.MAXCARDINALITY).intValue();
	/**
	 * Per-round counts of sameAs inferences for each rule, incremented only in the loop over new
	 * types.
	 */
	private int _crulecount=0;
	private int _mcrulecount=0;
	
	public CardinalityReasoner(String dir, PersistantConceptIndex ci) throws IOException{
		super(dir,CRULE);
		_ci=ci;
	}
	
	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai)
		throws IOException, ParseException {
		
		_round++;
		_addedRound=0;
		// Counters are reset together with the round, so they describe only the round now being
		// read.
		_crulecount=0;
		_mcrulecount=0;
		Iterator<Node[]> in = prepareIndex(sai);
		
		return new CardinalityIterator(in);
	}
	
	/**
	 * The counters grow as the iterator is consumed, so they are complete only after it has been
	 * drained.
	 */
	public int getCardRuleCount(){
		return _crulecount;
	}
	public int getMaxCardRuleCount(){
		return _mcrulecount;
	}
	
	/**
	 * Lazily yields sameAs inferences one subject batch at a time, loading the next batch when the
	 * current one is exhausted.
	 */
	public class CardinalityIterator implements Iterator<Node[]>{
		private Iterator<Node[]> _current;
		private Iterator<Node[]> _in;
		/**
		 * First line of the next subject, read while closing the previous subject and replayed at
		 * the start of the next batch.
		 */
		private Node[] _lastRead=null;
		
		public CardinalityIterator(Iterator<Node[]> in){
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
		
		/**
		 * Reads until one subject yields at least one inference or the input ends; at end of input
		 * line still holds the last statement, so the last subject is closed too.
		 */
		public void getNextBatch(){
			if(!_in.hasNext()&&_lastRead==null)
				return;
			
			TreeSet<Node[]> stmts=new TreeSet<Node[]>(NodeComparator.NC);
			Node oldsubj=null;
			TreeSet<Node> types=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> edges=new Hashtable<Node, TreeSet<Node>>();

			TreeSet<Node> newtypes=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> newedges=new Hashtable<Node, TreeSet<Node>>();
			
			Node[] line=null;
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
					newtypes=removeOld(newtypes,types);
					newedges=removeOld(newedges,edges);
				
					// A join needs at least one new side, since old types with old edges were
					// processed in an earlier round.
					if((newtypes.size()>0&&(edges.size()+newedges.size())>0)||
							(newedges.size()>0&&(types.size()+newtypes.size())>0)){

						for(Node type: newtypes){
							org.semanticweb.yars2.reasoning.model.concepts.Class c =_ci.getClass(type);
						
							if(c!=null&&c.getCardinality().size()>0){
								for(Cardinality card: c.getCardinality()){
									// Restrictions where neither value is one are reported and
									// skipped, because only the value one makes all values equal.
									if(card.getMaxCardinality()!=1&&card.getCardinality()!=1){
										System.err.println("!!!(Max)Cardinality of "+card+" not one. Should not be in CardinalityReasoner!");
										continue;
									}
									Property onp=card.getOnProperty();
									if(onp!=null){
										Node pn=onp.getURI();
										TreeSet<Node> objs=edges.get(pn);
										TreeSet<Node> newobjs=newedges.get(pn);
										if(objs==null)
											objs=new TreeSet<Node>();
										if(newobjs!=null&& newobjs.size()>0)
											objs.addAll(newobjs);
										// Fewer than two values leave nothing to merge. Example:
										// values {a,b,c} under maxCardinality 1 give a sameAs b
										// and a sameAs c, and add 2 to the max count.
										if(objs!=null&&objs.size()>1){
											int rule=-1;
											// When both values are one, both counters grow and
											// CRULE, assigned last, sets the context.
											if(card.getMaxCardinality()==1){
												_mcrulecount+=objs.size()-1;
												rule=MCRULE;
											}
											if(card.getCardinality()==1){
												_crulecount+=objs.size()-1;
												rule=CRULE;
											}

											Iterator<Node> iter=objs.iterator();
											// Linking every value to the first one connects them
											// all with n-1 statements instead of one per pair.
											Node first=iter.next();
											while(iter.hasNext()){
												Node[] sa={first,OWL.SAMEAS,iter.next(),Reasoner.PRIMITIVES_CONTEXT[rule]};
												stmts.add(sa);
											}
										}
									}
								}
							}
						}
						
						// Old types are handled here without updating the counters.
						for(Node type: types){
							if(_ci==null||type==null){
								System.err.println("Something null "+type);
							}
							org.semanticweb.yars2.reasoning.model.concepts.Class c =_ci.getClass(type);
							if(c!=null&&c.getCardinality().size()>0)
								for(Cardinality card :c.getCardinality()){
									if(card.getMaxCardinality()!=1&&card.getCardinality()!=1){
										System.err.println("!!!(Max)Cardinality of "+card+" not one. Should not be in CardinalityReasoner!");
										continue;
									}
									Property onp=card.getOnProperty();
									if(onp!=null){
										Node pn=onp.getURI();
										// Old types pair new values with all values, because pairs
										// of old values were handled in an earlier round.
										TreeSet<Node> objs=newedges.get(pn);
										if(objs!=null&&edges.get(pn)!=null)
											objs.addAll(edges.get(pn));
										if(objs!=null&&objs.size()>1){
											int rule=-1;
											if(card.getMaxCardinality()==1){
												rule=MCRULE;
											}
											if(card.getCardinality()==1){
												rule=CRULE;
											}

											Iterator<Node> iter=objs.iterator();
											Node first=iter.next();
											while(iter.hasNext()){
												Node[] sa={first,OWL.SAMEAS,iter.next(),Reasoner.PRIMITIVES_CONTEXT[rule]};
												stmts.add(sa);
											}
										}
									}
								}
						}
					
						if(stmts.size()>0){
							_current=stmts.iterator();
							// line already belongs to the next subject, so it is kept for the next
							// call.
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
						// Only lines written in the previous round are new; lines from any earlier
						// round are old.
						if(jic.getRound()==_round-1)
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
