/*
 * Infers owl:someValuesFrom memberships in rounds over an on-disk join index. addStatement writes
 * each accepted rdf:type statement with a context that records the current round, and writes every
 * other statement reordered so that its object comes first. performReasoning advances the round
 * and wraps the prepared index in SVFIterator. SVFIterator reads runs of lines that share a first
 * node, so lines with equal first nodes must arrive next to each other. For each run it joins the
 * node's types with the subjects of its incoming edges and returns the derived type statements
 * batch by batch.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.XValuesFrom;

public class SomeValuesFromReasoner extends OnDiskReasoner {
		
	public static final String REWRITTEN_SUFFIX="rw";
	/**
	 * Rule index for owl:someValuesFrom, passed to the superclass and used to pick the context of
	 * every inferred statement.
	 */
	private static int RULE=Reasoner.RULES.get(OWL.SOMEVALUESFROM);
	
	/**
	 * Object-first order, so that each node's incoming edges group with its own type statements.
	 */
	private static final IndexPatternMatcher.Element[] INV_ORDER={IndexPatternMatcher.Element.O,IndexPatternMatcher.Element.P,
		IndexPatternMatcher.Element.S,IndexPatternMatcher.Element.C};
	private static final int[] INV_REORDER=Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[0],INV_ORDER);
	
	private PersistantConceptIndex _ci;
	
	public SomeValuesFromReasoner(String dir, PersistantConceptIndex ci) throws IOException{
		super(dir,RULE);
		_ci=ci;
	}
	
	@Override
	public void addStatement(Node[] q)
		throws IOException{
		if(!unique(q))
			return;
		
		// owl:Thing and rdfs:Resource are not stored, because getNextBatch adds both to every run
		// itself.
		if(q[1].equals(RDF.TYPE)){
			if(q[2].equals(OWL.THING)||
					q[2].equals(RDFS.RESOURCE))
				return;
			JoinIndexContext rc=new JoinIndexContext(_contextStr,_round);
			Node[] quad={q[0],q[1],q[2],rc};
			_current_input.write(quad);
		} else {
			// The context records INV_ORDER, so the index can tell that this line has been
			// inverted.
			final JoinIndexContext rc=new JoinIndexContext(_contextStr, _round, INV_ORDER);
			Node[] quad={q[0],q[1],q[2],rc};
			_current_input.write(this.getInverse(quad));
		}
		_addedRound++;
		_added++;
		_hasChanged=true;
	}

	@Override
	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai)
			throws IOException, ParseException {
		// Lines written by addStatement before this call carry the old round, so the iterator
		// treats them as new. For example, a line written at round 2 is new once _round becomes 3.
		_round++;
		_addedRound=0;
		
		final Iterator<Node[]> in=prepareIndex(sai);
		
		return new SVFIterator(in);
	}
	
	private Node[] getInverse(Node[] in){
		return Reorder.reorder(in, INV_REORDER);
	}

	public class SVFIterator implements Iterator<Node[]>{
		
		private Iterator<Node[]> _current;
		private Iterator<Node[]> _in;
		
		private Node[] _lastRead=null;
		
		public SVFIterator(Iterator<Node[]> in){
			_in=in;
			getNextBatch();
		}

		@Override
		public boolean hasNext() {
			// _current stays null when the constructor finds no run that yields statements.
			return _current!=null
					&& _current.hasNext();
		}

		@Override
		public Node[] next() {
			final Node[] current=_current.next();
			// Fetching the next batch as soon as this one is used up lets hasNext answer correctly
			// without looking ahead.
			if(!_current.hasNext())
				getNextBatch();
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Reads subject groups from the input until one yields inferred
		 * statements, which become the current batch.
		 */
		public void getNextBatch(){
			// Nothing is left to read, so _current keeps its exhausted iterator and hasNext
			// becomes false.
			if(!_in.hasNext()&&_lastRead==null) //no more
				return;

			// Sorting with NodeComparator removes duplicate inferred statements within a batch.
			final TreeSet<Node[]> stmts=new TreeSet<Node[]>(NodeComparator.NC);
			Node oldsubj = null;

			Node[] line = null;
			TreeSet<Node> types=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> inedges=new Hashtable<Node,TreeSet<Node>>();
			TreeSet<Node> newtypes=new TreeSet<Node>();
			Hashtable<Node,TreeSet<Node>> newinedges=new Hashtable<Node,TreeSet<Node>>();
			boolean done=false;
			while (!done) {
				// _lastRead holds the first line of the next run, which was read before the
				// previous batch returned.
				if(_lastRead!=null){
					line=_lastRead;
					_lastRead=null;
				} else if(_in.hasNext()){
					line=_in.next();
				} else done=true;
				if(oldsubj==null){
					oldsubj=line[0];
				} else if(!oldsubj.equals(line[0]) || done){
					/**
					 * Do reasoning, finish, or advance
					 */
					if(types.size()==0 && inedges.size()==0){
						newtypes.add(OWL.THING);
						newtypes.add(RDFS.RESOURCE);
					} else {
						types.add(OWL.THING);
						types.add(RDFS.RESOURCE);
					}
					newtypes=removeOld(newtypes,types);
					newinedges=removeOld(newinedges,inedges);
					// A new fact must meet some fact on the other side. Pairs where both facts are
					// old were joined in earlier rounds.
					if(newtypes.size()>0 && inedges.size()+newinedges.size()>0
							|| newinedges.size()>0 && types.size()+newtypes.size()>0){
						for(Node type:newtypes){
							//get properties that reference type
							final org.semanticweb.yars2.reasoning.model.concepts.Class c=_ci.getClass(type);
							if(c!=null){
								TreeSet<XValuesFrom> svfs=c.getInSomeValuesFrom();
								if(svfs!=null && svfs.size()>0){
									for(XValuesFrom svf:svfs){
										Property onp=svf.getOnProperty();
										if(onp!=null){
											Node pn=onp.getURI();
											TreeSet<Node> objs=inedges.get(pn);
											TreeSet<Node> newobjs=newinedges.get(pn);
											if(objs==null){
												objs=new TreeSet<Node>();
											}
											if(newobjs!=null && newobjs.size()>0){
												objs.addAll(newobjs);
											}
											if(objs!=null){
												for(Node o:objs){
													// For example, if this node has the new type C,
													// restriction R is someValuesFrom C on p, and x p
													// this node, then x rdf:type R is emitted.
													Node out[]={o,RDF.TYPE,svf.getSubjectClass().getURI(),Reasoner.PRIMITIVES_CONTEXT[RULE]};
													stmts.add(out);
												}
											}
										}
									}
								}
							} else System.err.println("!!!Type statement of value "+type+" cannot find class!");
						}
						// Old types join only with new edges, because the new types loop above
						// already covered new-type pairs.
						for(Node type:types){
							//get properties that reference type and are new
							final org.semanticweb.yars2.reasoning.model.concepts.Class c=_ci.getClass(type);
							if(c!=null){
								TreeSet<XValuesFrom> svfs=c.getInSomeValuesFrom();
								if(svfs!=null && svfs.size()>0){
									for(XValuesFrom svf:svfs){
										Property onp=svf.getOnProperty();
										if(onp!=null){
											Node pn=onp.getURI();
											TreeSet<Node> objs=newinedges.get(pn); //only consider NEW
											if(objs!=null){
												for(Node o:objs){
													Node out[]={o,RDF.TYPE,svf.getSubjectClass().getURI(),Reasoner.PRIMITIVES_CONTEXT[RULE]};
													stmts.add(out);
												}
											}
										}
									}
								}
							} else System.err.println("!!!Type statement of value "+type+" cannot find class!");
						}
						if(stmts.size()>0){
							_current=stmts.iterator();
							// Keeps the line that started the next run, or null at the end so the
							// next call stops at the first check.
							_lastRead=done?null:line;
							return; //have more
						}
					}
					// Clears the per-node state before the current line starts the next run.
					types=new TreeSet<Node>();
					inedges=new Hashtable<Node,TreeSet<Node>>();
					newtypes=new TreeSet<Node>();
					newinedges=new Hashtable<Node,TreeSet<Node>>();
					//advance
					oldsubj=line[0];
				}
				final JoinIndexContext jic=JoinIndexContext.parse((Resource)line[3]);
				if(jic==null)
					System.err.println(Nodes.toN3(line));
				if(line[1].equals(RDF.TYPE)){
					// Facts from the previous round count as new, and all earlier rounds count as
					// old.
					if(jic.getRound()==_round-1)
						newtypes.add(line[2]);
					else types.add(line[2]);
				} else {
					if(jic.getRound()==_round-1){
						TreeSet<Node> objs=newinedges.get(line[1]);
						if(objs==null){
							objs=new TreeSet<Node>();
							newinedges.put(line[1], objs);
						}
						objs.add(line[2]);
					} else {
						TreeSet<Node> objs=inedges.get(line[1]);
						if(objs==null){
							objs=new TreeSet<Node>();
							inedges.put(line[1], objs);
						}
						objs.add(line[2]);
					}
				}
			}
		}
	}
	
}
