/*
 * Computes the transitive closure of transitive-property statements over sorted on-disk quad
 * indexes, one reasoning round per call. addStatement stamps each accepted statement with the
 * current round's forward context and also writes an object-first inverse copy, so every edge can
 * be found under its subject and under its object. performReasoning then repeats iterations: each
 * one joins the sorted input in memory, writes inferred edges and their inverses to a segment,
 * sorts that segment, merges it with the previous index and drops duplicates. It stops when an
 * iteration adds nothing or the first iteration finished the closure in memory. Contexts carry the
 * round and iteration, which lets later steps tell old lines from new ones, and
 * TransitiveResultsIterator returns only the inferred forward lines.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.sort.Sorter;

public class TransitiveReasoner extends OnDiskReasoner{

	/**
	 * Index of the owl:TransitiveProperty rule in Reasoner.RULES; TransitiveResultsIterator uses
	 * it to pick the context it stamps on results.
	 */
	public static int RULE = Reasoner.RULES.get(OWL.TRANSITIVEPROPERTY);
	
	public static final String ROUND_SUFFIX = "round#", ITER_SUFFIX = "iter#";

	/**
	 * Order used for inverse copies: object first, then predicate, subject and context. After
	 * sorting, a node's inverse copies sit next to its forward edges with the same predicate,
	 * which lets a single scan group incoming and outgoing edges.
	 */
	public static final IndexPatternMatcher.Element[] INV_ORDER = {
			IndexPatternMatcher.Element.O, IndexPatternMatcher.Element.P,
			IndexPatternMatcher.Element.S, IndexPatternMatcher.Element.C };

	/**
	 * Permutation from the primary index order into INV_ORDER; used by getInverse.
	 */
	public static final int[] INV_REORDER = Reorder.getReorder(
			Yars2.QUAD_INDEX_ORDER[0], INV_ORDER);

	/**
	 * Positions of each element within INV_ORDER (O=0, P=1, S=2, C=3). C selects the context node
	 * of any line, and S selects the original subject of an inverse line, which sits at position
	 * 2, as the object does in a forward line.
	 */
	static final int S = IndexPatternMatcher.Element.firstIndexOf(
			IndexPatternMatcher.Element.S, INV_ORDER), P = IndexPatternMatcher.Element
			.firstIndexOf(IndexPatternMatcher.Element.P, INV_ORDER), O = IndexPatternMatcher.Element
			.firstIndexOf(IndexPatternMatcher.Element.O, INV_ORDER), C = IndexPatternMatcher.Element
			.firstIndexOf(IndexPatternMatcher.Element.C, INV_ORDER);

	/**
	 * Contexts stamped on statements passed to addStatement: current round, iteration 0. Because
	 * their iteration is 0, TransitiveResultsIterator never returns them. Both are rebuilt at the
	 * end of performReasoning because _round has moved on by then.
	 */
	private JoinIndexContext _con = new JoinIndexContext(_contextStr, _round, 0);
	private JoinIndexContext _invcon = new JoinIndexContext(_contextStr, _round, 0,  INV_ORDER);
	
	private static final String SEGMENT_SUFFIX = "_seg", UNIQUED_SUFFIX = "_u";

	/**
	 * Current iteration within the running round; performReasoning resets it to 1, and it appears
	 * in the segment file names.
	 */
	private int _iter = 0;
	
	public TransitiveReasoner(String dir) throws IOException {
		super(dir,RULE);
	}

	@Override
	public void addStatement(Node[] q) throws IOException {
		// Statements rejected by unique are skipped before any counter or output changes, so the
		// counters count accepted statements only.
		if(!unique(q))
			return;
		
		_addedRound++;
		_added++;
		_hasChanged = true;
		// Each statement is written twice. For example, (a p b) becomes (a p b _con) and, through
		// getInverse, an object-first copy stamped _invcon.
		Node[] quad={q[0],q[1],q[2],_con};
		_current_input.write(quad);
		Node[] quad2={q[0],q[1],q[2],_invcon};
		_current_input.write(getInverse(quad2));
	}

	public String performReasoning(NodeBlockInputStream sai, boolean nothing)
			throws IOException, ParseException {
		System.err.println("Starting transitive reasoning...");
		
		// _round is incremented first, so inferences are stamped with _round-1, the same round as
		// the statements added before this call.
		_round++;
				
		_addedRound=0;
		
		// The first iteration reads the prepared input; later iterations read the previous
		// iteration's de-duplicated index.
		Iterator<Node[]> in = prepareIndex(sai, _invcon);
		
		boolean done=false;
		_iter=1;
		int stmts;
		while(!done){
			String segname = _dir+"reason" + _round +"."+_iter + SEGMENT_SUFFIX+".nqx";
			System.err.println("Performing iteration "+_iter+"...");
			NodeBlockOutputStream seg = new NodeBlockOutputStream(segname);
			stmts=performTransitiveIteration(in, seg, _iter);
			// A non-positive result means the in-memory index never filled and the closure was
			// written from memory; the sign is flipped for logging. Only on iteration 1 does this
			// end the round; later iterations still go through the merge and the zero-growth
			// check.
			if(stmts<=0){
				stmts *= -1;
				if(_iter==1){
					System.err.println("Completed entire closure in-memory.");

					done=true;
				}
			}
			seg.close();
			System.err.println("... iteration done. Wrote "+stmts+" stmts total and their inverses.");
			
			
			System.err.println("Sorting output segment from iteration "+_iter+"...");
			// The segment is written unsorted, so it has to be sorted before it can be merged with
			// the sorted index.
			String sortedsegname = _dir+"reason" + _round +"."+_iter + SEGMENT_SUFFIX+".idx";
			NodeBlockInputStream nbis = new NodeBlockInputStream(segname);
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(sortedsegname);
			QuadStringScanIterator qssi = new QuadStringScanIterator(nbis);
			Sorter.sort(_dir, qssi, nbos);
			nbis.close();
			nbos.close();
			System.err.println("... sorting done.");
			
			System.err.println("Merging segment into main file...");
			String sortedname = _dir+"reason" + _round +"."+_iter+".idx";
			nbis=new NodeBlockInputStream(sortedsegname);
			// On the first iteration this is the prepared input index; afterwards it is the
			// previous iteration's de-duplicated output.
			NodeBlockInputStream nbis2 = new NodeBlockInputStream(_last_index);
			nbos = new NodeBlockOutputStream(sortedname);
			NodeBlockInputStream[] nbiss={ nbis,nbis2};
			Sorter.merge(nbiss,nbos);
			nbiss[0].close();
			nbiss[1].close();
			nbos.close();
			System.err.println("... merging done");
			
			// After merging, an inferred line can sit next to an identical line already in the
			// index, or next to the same edge inferred twice; removeNewDuplicates keeps one line
			// per edge and order.
			String uniqued = _dir+"reason" + _round +"."+_iter+UNIQUED_SUFFIX+".idx";
			System.err.println("Removing duplicate new statements, writing to "+uniqued+" ...");
			nbis = new NodeBlockInputStream(sortedname);
			nbos = new NodeBlockOutputStream(uniqued);
			int dupes = removeNewDuplicates(nbis,nbos);
			nbos.close();
			nbis.close();
			System.err.println("... removal done. Removed " + dupes +" stmts.");
			
			// Growth of the index in this iteration, counting both forward and inverse lines,
			// which is why the log halves it. Zero growth means the fixpoint has been reached.
			stmts=nbos.getStatementCount()-nbis2.getStatementCount();
			System.err.println("Iteration "+_iter+" complete!");
			System.err.println("Added "+stmts/2+" new statements.");
			
			if(stmts==0 || done){
				done=true;
				System.err.println("Closure computed!");
			}else{
				// The next iteration joins over the full de-duplicated index, and contexts tell it
				// which lines came from this iteration.
				nbis=new NodeBlockInputStream(uniqued);
				in = new QuadStringScanIterator(nbis,true);
			}
			_last_index=uniqued;
			_iter++;
		}
		
		// Fresh contexts for statements added before the next round, carrying the new _round.
		_con = new JoinIndexContext(_contextStr, _round, 0);
		_invcon = new JoinIndexContext(_contextStr, _round, 0, INV_ORDER);
		
		return _last_index;
	}
	
	/**
	 * Runs the round and wraps the resulting index, so callers see only the forward statements
	 * inferred in that round.
	 */
	@Override
	public TransitiveResultsIterator performReasoning(NodeBlockInputStream sai)
			throws IOException, ParseException {
		
		return new TransitiveResultsIterator(new QuadStringScanIterator(new NodeBlockInputStream(performReasoning(sai,true))));
	}
	
	/**
	 * Filters a merged index down to inferred forward statements and replaces their context. It
	 * reads one line ahead: _current holds the next result, or null once the input is exhausted.
	 */
	public class TransitiveResultsIterator implements Iterator<Node[]>{

		private Iterator<Node[]> _in;
		
		public TransitiveResultsIterator(Iterator<Node[]> in){
			_in=in;
			getNext();
		}
		
		private Node[] _current;
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return _current!=null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Node[] next() {
			// Returns a copy because getNext replaces _current before next returns.
			Node[] current = new Node[_current.length];
			System.arraycopy(_current, 0, current, 0, _current.length);
			getNext();
			return current;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public void getNext(){
			_current=null;
			while(_in.hasNext()){
				Node[] line=_in.next();
				JoinIndexContext jic = JoinIndexContext.parse((Resource)line[C]);
				// Keeps a line only if it is not an inverse copy, belongs to the round just
				// reasoned (_round-1 after the increment in performReasoning) and has an iteration
				// above 0, meaning it was inferred rather than added.
				if(!IndexPatternMatcher.Element.equals(jic.getOrder(), INV_ORDER)&&jic.getRound()==_round-1&&jic.getIteration()>0){
					_current=new Node[]{line[0],line[1],line[2],Reasoner.PRIMITIVES_CONTEXT[RULE]};
					break;
				}
			}
		}
		
	}
	
	/**
	 * Performs a single transitive iteration. Returns the number of
	 * statements written to disk. If the transitive closure was computed
	 * entirely in-memory, returns negative number of statements
	 * 
	 * Rule for transitive closure:
	 * {<a,p,b>,<b,p,c>} |= <a,p,c>
	 * 
	 * @param in
	 *            Sorted input of statements and their inverses
	 * @param nbos
	 *            Output for inferred statements
	 * @param iter
	 *            Current iteration
	 * @return Statements written || closure done in-memory
	 * @throws IOException
	 */
	private int performTransitiveIteration(
			Iterator<Node[]> in, NodeBlockOutputStream nbos , int iter)
			throws IOException {		
		// Size limit for the in-memory index, which TransitivityIndex counts in predicates plus
		// nodes.
		int maxnodes = Yars2
				.estimateMaxNodes();
		System.err
				.println("Initialising transitive in-memory index with limit of "
						+ maxnodes + " nodes.");
		TransitivityIndex ti = new TransitivityIndex(maxnodes);
		// Set once the index overflows. From then on its contents have already been written to
		// nbos and no further edges are added, so chain lookups see only what it held at that
		// moment.
		boolean full=false;

		nbos.setComment("Transitive segment output file, iteration "+iter);
		nbos.setSorted(false);
		
		int stmts=0;
		
		// Input is sorted, so lines with the same subject and predicate are consecutive. For a
		// group keyed by node x and predicate p, forward lines (x p o) give outgoing nodes o and
		// inverse lines give incoming nodes s; each set is split into old and new.
		Node oldPred = null;
		Node oldSub = null;

		TreeSet<Node> oldin = new TreeSet<Node>();
		TreeSet<Node> oldout = new TreeSet<Node>();

		TreeSet<Node> newin = new TreeSet<Node>();
		TreeSet<Node> newout = new TreeSet<Node>();
		
		Node[] line=null;
		Node[] infer;
		
		// Contexts for inferred lines; the round is _round-1 so it matches the round being
		// reasoned.
		JoinIndexContext con = new JoinIndexContext(_contextStr, _round-1, iter);
		JoinIndexContext invcon = new JoinIndexContext(_contextStr, _round-1, iter, INV_ORDER);
		
		boolean done = !in.hasNext();
		
		
		
		while (!done) {
				
			// When the input runs out, line keeps the last line and done is set, so one more pass
			// through the loop closes the final group.
			done=!in.hasNext();
			if(!done)
				line=in.next();
			
			// subject or predicate changed (or input ended): process the finished group
			if (oldPred != null
					&& oldSub != null
					&& (!oldPred.equals(line[1])
							|| !oldSub.equals(line[0]) || done)) {
				
				// Compute transitive closure input x output
				for (Node n : oldout) {
					// Extends the outgoing set with nodes reachable in memory from each old
					// outgoing node. Example: old out {b}, and the index holds b p c and c p d;
					// the chain of b is {b,c,d}, so c and d become new outgoing nodes, while b is
					// skipped because it is already old.
					TreeSet<Node> chain = ti.getTransitiveChain(
							oldPred, n);
					if (chain != null) {
						for (Node t : chain) {
							if (!oldout.contains(t))
								newout.add(t);
						}
					}
				}
				
				if(full){
					// If the index is full, we need to compute the transitive
					// closure of the new additions as well
					TreeSet<Node> newnew = new TreeSet<Node>();
					for (Node n : newout) {
						TreeSet<Node> chain = ti.getTransitiveChain(
								oldPred, n);
						if (chain != null) {
							for (Node t : chain) {
								if (!oldout.contains(t))
									newnew.add(t); // need a new
															// temporary array,
															// newout is being
															// traversed
							}
						}
					}
					for (Node n : newnew)
						newout.add(n);
				}

				// Joins only the pairs that involve something new: new in with old out, new in
				// with new out, and old in with new out; old-with-old pairs were derived in an
				// earlier pass. Each inferred edge i p o is written forward with con and as an
				// inverse with invcon, and stmts counts edges, not lines.
				if (newin.size() > 0 || newout.size() > 0) {
					infer = new Node[4];

					for (Node i : newin) {
						for (Node o : oldout) {
							if (!full)
								try {
									// On overflow the whole index is flushed to nbos once and
									// later additions stop; the current edge is still written
									// below.
									ti.addTransitiveEdge(i, oldPred, o);
								} catch (TransitivityIndex.IndexFullException e) {
									if (!full)
										System.err
												.println("In memory index full... Finishing iteration via disk scan.");
									stmts += ti
											.writeTransitiveClosure(
													_contextStr, _round - 1,
													iter, true, false, nbos);
									full = true;
								}
							
							infer[0] = i;
							infer[1] = oldPred;
							infer[2] = o;
							infer[3] = con;
				
							nbos.write(infer);
							
							// getSymmetricQuad gives the swapped quad; its context is replaced
							// with invcon so the line is read as an inverse copy.
							Node[] inv = Reasoner.getSymmetricQuad(infer);
							inv[C] = invcon;
							nbos.write(inv);
							stmts++;
						}
						for (Node o : newout) {
							if (!full)
								try {
									ti.addTransitiveEdge(i, oldPred, o);
								} catch (TransitivityIndex.IndexFullException e) {
									if (!full)
										System.err
												.println("In memory index full... Finishing iteration via disk scan.");
									stmts += ti
											.writeTransitiveClosure(
													_contextStr, _round - 1,
													iter, true, false, nbos);
									full = true;
								}
							
							infer[0] = i;
							infer[1] = oldPred;
							infer[2] = o;
							infer[3] = con;
							
							nbos.write(infer);
							
							Node[] inv = Reasoner.getSymmetricQuad(infer);
							inv[C] = invcon;
							nbos.write(inv);
							stmts++;
						}
					}
					for (Node o : newout) {
						for (Node i : oldin) {
							if (!full)
								try {
									ti.addTransitiveEdge(i, oldPred, o);
								} catch (TransitivityIndex.IndexFullException e) {
									if (!full)
										System.err
												.println("In memory index full... Finishing iteration via disk scan.");
									stmts += ti
											.writeTransitiveClosure(
													_contextStr, _round - 1,
													iter, true, false, nbos);
									full = true;
								}
							infer[0] = i;
							infer[1] = oldPred;
							infer[2] = o;
							infer[3] = con;
						
							nbos.write(infer);
							
							Node[] inv = Reasoner.getSymmetricQuad(infer);
							inv[C] = invcon;
						
							nbos.write(inv);
							stmts++;
						}
					}

				}

				// Fresh sets for the next group; the in-memory index is kept across groups.
				oldin = new TreeSet<Node>();
				oldout = new TreeSet<Node>();
				newin = new TreeSet<Node>();
				newout = new TreeSet<Node>();
			}

			oldPred = line[1];
			oldSub = line[0];

			if (!done) {

				JoinIndexContext context = JoinIndexContext
						.parse((Resource) line[C]);

				
				/*
				 * Statements not from the previous iteration/round count as old
				 */
				if (!(iter==1 || context.getIteration() == iter - 1)||
						!(_round==1 || context.getRound() == _round - 1)) {
					
					// Old lines only feed the join and are not added to the in-memory index.
					// Example: in iteration 3, a line stamped iteration 1 of this round counts as
					// old.
					if (IndexPatternMatcher.Element.equals(context.getOrder(), INV_ORDER)) {
						oldin.add(line[S]);
					} else {
						oldout.add(line[2]);
					}

					continue;
				}

				// New forward lines also go into the in-memory index, so chains within this
				// iteration can follow them.
				if (IndexPatternMatcher.Element.equals(context.getOrder(), INV_ORDER)) {
					newin.add(line[S]);
				} else {
					newout.add(line[2]);
					if(!full){
						try {
							ti.addTransitiveEdge(line[0], line[1], line[2]);
						} catch (TransitivityIndex.IndexFullException e){
							if(!full)
								System.err.println("In memory index full... Finishing iteration via disk scan.");
							stmts += ti.writeTransitiveClosure(_contextStr, _round-1, iter, true, false, nbos);
							full=true;
						}
					}

				}
				
			}
		}

		// If the index overflowed, its contents were already written and stmts includes them.
		// Otherwise the whole in-memory closure is written now, and the negated join count tells
		// the caller that memory was enough; empty input returns 0, which the caller also treats
		// as in memory.
		if(full)
			return stmts;
		else{
			ti.writeTransitiveClosure(_contextStr, _round-1, iter, true, false, nbos);
			return stmts * -1;
		}
		
			
	}

	/**
	 * Input must be sorted so equal statements are adjacent. The last kept line is remembered by
	 * its first three nodes and compared with each line through NC_VAR; of the lines with the same
	 * first three nodes, the first in each order is kept, since a forward line and the inverse
	 * line of the mirrored edge share them. Returns how many lines were skipped.
	 */
	private int removeNewDuplicates(NodeBlockInputStream nbis,
			NodeBlockOutputStream nbos) throws IOException {
		// The output keeps the input's header.
		nbos.copyHeader(nbis.getHeader());
		
		QuadStringScanIterator qssi = new QuadStringScanIterator(nbis);
		
		Node[] old=null;
		HashSet<String> orders=null;
		int count=0;
		while(qssi.hasNext()){
			Node line[]=qssi.next();
			if(old==null || !NodeComparator.NC_VAR.equals(old, line)){
				old= new Node[3];
				for(int i=0;i<old.length;i++)
					old[i]=line[i];
				orders=new HashSet<String>();
			}
			// Example: (a p b) in forward order, inferred in two iterations: the first line is
			// written and the second is counted as a duplicate.
			if(!orders.add(Arrays.toString(JoinIndexContext.parse((Resource)line[C]).getOrder())))
				count++;
			else
				nbos.write(line);
		}
		return count;
	}
	
	/**
	 * Reorders a quad built in the primary index order into INV_ORDER, which puts the object
	 * first.
	 */
	private Node[] getInverse(Node[] in) {
		return Reorder.reorder(in, INV_REORDER);
	}
}
