/*
 * Joins a stream of left-side rows with a query on one remote server. It sends the rows' join
 * columns as bindings in batches and turns the remote answers back into full output rows. The
 * constructor fixes the column mapping: _valmask names the binding columns, and _outreorder holds
 * three lists of index pairs that place a row's leftover columns, its binding columns and the
 * right-side columns into _outmask positions. run() reads up to 2000 input rows, queries the
 * server once per batch, and expects the answers in binding order, each group closed by
 * END_OF_RESULT. Flood mode leaves the queue's end marker to the caller.
 */
package org.semanticweb.yars2.query.iter.push.client;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.LookupThread;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.query.iter.push.RightSideJoinIterator;
import org.semanticweb.yars2.rmi.CompressedNodeArrayTreeSet;
import org.semanticweb.yars2.rmi.query.RMIClientQP;
import org.semanticweb.yars2.rmi.query.RMIResponseIteratorQP;

public class RightRemoteLookupThread extends LookupThread{
	private RMIClientQP _client;
	private Operator _fquery;
	private int _server;
	private BlockingQueueIterator _in;
	private Variable[] _inmask;
	private Variable[] _outmask = null;
	private Variable[] _valmask = null;
	private NodeArrayBlockingQueue _results;
	private int[] _inreorder;
	/**
	 * Slot 0 maps the packed leftover row built in run(), slot 1 maps a binding row and slot 2
	 * maps a right-side answer row. Each entry is {index in source row, index in _outmask}.
	 */
	private int[][][] _outreorder = new int[3][][];
	private Unbound[] _pad = null;
	private boolean _flood;
	private boolean _left;
	
	/**
	 * Used only to spot the END_OF_RESULT marker among answer rows.
	 */
	private static final NodeComparator NC = new NodeComparator(false);

	public RightRemoteLookupThread(RMIClientQP client, int server, Operator query,
		NodeArrayBlockingQueue in, Variable[] inmask, int[] reorder, Variable[] outmask,
		NodeArrayBlockingQueue results){
	    _flood = false;
	    _left = false;
	    _client = client;
	    _fquery = query;
	    _server = server;
	    _in = new BlockingQueueIterator(in, 120000);
	    _results = results;
	    _inmask = inmask;
	    _inreorder = reorder;
	    _outmask = outmask;
	    
	    // When every reorder[i]==i the reorder is dropped, and each whole input row is sent as its
	    // binding against the full _inmask. A prefix such as {0,1} over three input columns counts
	    // as identity too.
	    boolean noreorder = true;
	    for(int i=0;i<reorder.length;i++)
	    	if(reorder[i]!=i)
	    		noreorder = false;
	    if(noreorder)
			_inreorder = null;
	    
	    if(_inreorder==null) {
	    	_valmask = _inmask;
	    }
	    else {
	    	// Example: inmask [?a,?b,?c] with reorder [2,0] gives _valmask [?c,?a], matching the
	    	// binding rows run() builds.
	    	_valmask = new Variable[_inreorder.length];

	    	for(int i=0;i<_inreorder.length;i++){
	    		_valmask[i] = _inmask[reorder[i]];
	    	}
	    }

	    getOutReorder(_fquery.getProjectVariables());
    }

	public RightRemoteLookupThread(RMIClientQP client, int server, Operator query,
		NodeArrayBlockingQueue in, Variable[] inmask, int[] reorder, Variable[] outmask, 
		NodeArrayBlockingQueue results, boolean flood) {
	    this(client,server,query,in,inmask,reorder,outmask,results);
	    _flood = flood;
    }

	public RightRemoteLookupThread(RMIClientQP client, int server, Operator query,
		NodeArrayBlockingQueue in, Variable[] inmask, int[] reorder, Variable[] outmask, 
		NodeArrayBlockingQueue results, boolean left, boolean flood) {
	    this(client,server,query,in,inmask,reorder,outmask,results);
	    _flood = flood;
	    _left = left;
	    if(_left){
	    	_pad = new Unbound[query.getProjectVariables().size()];
	    	for(int i = 0; i < _pad.length; i++)
	    		_pad[i] = new Unbound();
	    }
    }

	public void run() {
		this.setName(getClass().getName() + " " + _server);
		long time = System.currentTimeMillis(), time1;

		int n = 0;

		System.err.println("Starting thread for server "+_server+" with flood "+_flood);
		
		// inv maps each input column to its place in the binding, or to -1 for a leftover column,
		// so leftovers are packed in input order.
		int[] inv = null;
		if(_inreorder!=null)
			inv = invertReorder(_inreorder, _inmask.length);
		
		try {
			while (_in.hasNext()) {
				int i = 0;
				Collection<Node[]> leftjoin = new CompressedNodeArrayTreeSet();

				// new collection of variables that are changed by the join
				ArrayList<Node[]> left = new ArrayList<Node[]>();
				
				for (; i < 2000 && _in.hasNext(); i++){
					Node[] full = _in.next();

					if(_inreorder!=null){
						Node[] join = new Node[_inreorder.length];
		
						for (int j = 0; j < _inreorder.length; j++) join[j] = full[_inreorder[j]];
						// With reorder [2,0], input (a,b,c) becomes binding (c,a), and when
						// leftovers are output, nj becomes (b).
						leftjoin.add(join);
						
						// if number of columns in reorder equal to the full n-tuple, no need to produce left;
						// if there are no variables being modified by the join, no need for left
						if(_inreorder.length!=full.length && _outreorder[0].length>0){
							Node[] nj = new Node[_outreorder[0].length];
							int l = 0;
							for(int k=0;k<inv.length;k++)
								if(inv[k]==-1){
									nj[l] = full[k];
									l++;
								}
							
							left.add(nj);
						}
					} else {
						leftjoin.add(full);
					}
				}
				// The input is exhausted, so the loop ends here.
				if (i == 0){
					break;
				}
				RMIResponseIteratorQP rit = _client.query(_server, _fquery, leftjoin, _valmask, 2000);

				// Each iterator advances at most once per answer group. They stay aligned with the
				// bindings only if the server answers each binding in the order leftjoin iterates,
				// with one END_OF_RESULT per binding.
				Iterator<Node[]> ljiter = leftjoin.iterator();			
				Iterator<Node[]> liter = left.iterator();
				
				// active is the last row emitted for the current group and is null between groups.
				// It carries the left columns across answer batches when a group spans two of
				// them.
				Node[] active = null;
				// result counts the answers of the current group; an empty group shows up as its
				// marker arriving with result still 0.
				int result = 0;
				while (rit.hasNext()&&!_done) {
					Collection<Node[]> ans = rit.next();
					
					if(ans==null){
						System.err.println("query at " + _server + " returned null, something's going wrong");
						continue;
					}
						Iterator<Node[]> iter = ans.iterator();
	
						while (iter.hasNext()){		
							int offset = 0;
							// Each pass of this loop starts one answer group: lresult gets the
							// left-side columns, and the inner loop adds right-side values for
							// each answer row until END_OF_RESULT.
							Node[] lresult = new Node[_outmask.length];
							
							// left join will always have columns for the left side of the join, but will not always have modified values for the full row
							if(liter.hasNext() && active==null){
								Node[] l = liter.next();
								for(int k=0;k<_outreorder[0].length;k++){
									lresult[_outreorder[0][k][1]] = l[_outreorder[0][k][0]];
								}
							}

							offset = _outreorder[0].length;

							if(_outreorder[1].length>0 && active==null){
								Node[] l = ljiter.next();
								for(int k=0;k<_outreorder[1].length;k++){
									lresult[_outreorder[1][k][1]] = l[_outreorder[1][k][0]];
								}
							}

							offset += _outreorder[1].length;

							// A group that continues from the previous batch copies its left
							// columns from the last emitted row instead of advancing the iterators
							// again. The right-side values copied with them are overwritten per
							// answer.
							if(active!=null){
								System.arraycopy(active, 0, lresult, 0, lresult.length);
							}

							while(iter.hasNext()){
								Node[] r = iter.next();
								// Each answer gets its own array, so rows already in the queue are
								// not changed by later answers.
								Node[] na = new Node[_outmask.length];
								System.arraycopy(lresult, 0, na, 0, lresult.length);
								
								if(NC.equals(r,RightSideJoinIterator.END_OF_RESULT)){
									if(_left && result==0){ // handle the no result case of a left join
										for(int k=0;k<_outreorder[2].length;k++){
											na[_outreorder[2][k][1]] = new Unbound();
										}
										n++;
										_results.put(na);
									}
									result = 0;
									active = null;
									// start a new set of results
									break;
								}

								active = na;
								
								// With outmask [?a,?b,?c,?d] and right variables [?c,?d], answer
								// (x,y) fills positions 2 and 3. Position 2 already held the
								// binding's ?c.
								for(int k=0;k<_outreorder[2].length;k++){
									na[_outreorder[2][k][1]] = r[_outreorder[2][k][0]];
								}
								n++;
								_results.put(na);
								result++;
							}
						}
				}

			}
			// Without flood, one poison token follows the last batch.
			if(!_flood)
				_results.put(NodeArrayBlockingQueue.POISON_TOKEN);
			
		} catch (RemoteException e) {
			System.err.println("Remote exception message " + e.getMessage() + " " + _server + " " + this.getName());
			e.printStackTrace(); 
			_error = e;
		} catch (InterruptedException e) {
			e.printStackTrace();
			_error = e;
        }
		// Without flood, a failed join still ends its stream, and error() tells the consumer that
		// rows are missing.
		if(_error!=null && !_flood)
			try {
				_results.put(NodeArrayBlockingQueue.POISON_TOKEN);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		_done = true;
		time1 = System.currentTimeMillis();
		System.err.println(getName() + " hits: " + n + " time elapsed: " + (time1 - time) + " ms.");
	}

	/**
	 * Example: reorder [2,0] over three columns gives [1,-1,0]. A repeated reorder entry keeps its
	 * later position.
	 */
	private int[] invertReorder(int[] reorder, int length){
		int[] ans = new int[length];

		for(int i=0;i<ans.length;i++)
			ans[i] = -1;

		// invert the reorder; positions not in the reorder stay -1
		for(int i=0;i<reorder.length;i++){
			ans[reorder[i]] = i;
		}
		
		return ans;
	}
	
	private void getOutReorder(ArrayList<Variable> rightMask){
		Variable[] rmask = new Variable[rightMask.size()];
		rightMask.toArray(rmask);
		getOutReorder(rmask);
	}
	
	/**
	 * Example with inmask [?a,?b,?c], reorder [2,0], outmask [?a,?b,?c,?d] and right variables
	 * [?c,?d]: inv is [1,-1,0], so slot 0 gets [[0,1]] for ?b, slot 1 gets [[0,2],[1,0]] for ?c
	 * and ?a, and slot 2 gets [[0,2],[1,3]]. Variables missing from _outmask get no entry, and a
	 * slot with none becomes an empty array.
	 */
	private void getOutReorder(Variable[] rightMask){
		ArrayList<Integer> indices;
		ArrayList<Integer> invs;

	// position of the results from the first half of the join in the output
		if(_inreorder!=null){
			if(_inreorder.length!=_inmask.length){

				int[] inv = invertReorder(_inreorder, _inmask.length);
				ArrayList<Integer> indices1 = new ArrayList<Integer>();
				ArrayList<Integer> invs1 = new ArrayList<Integer>();
				int l = 0;
				
				for(int k=0;k<inv.length;k++)
				// if the input iterator will still emit this colum
					if(inv[k]==-1){
						
						// try and find the value from this inmask in the outmask
						int indexOf = firstIndexOf(_outmask, _inmask[k]); 
						if(indexOf!=-1){
							indices1.add(new Integer(l));
							invs1.add(new Integer(indexOf));
						}
						// l counts every leftover column, whether or not it is in _outmask, so it
						// is that column's index in the packed leftover row.
						l++;
					}
						if(indices1.size()>0){
						_outreorder[0] = new int[indices1.size()][2]; 
						for(int k=0;k<indices1.size();k++){
							_outreorder[0][k][0] = indices1.get(k).intValue();
							_outreorder[0][k][1] = invs1.get(k).intValue();
						}
					} else {
						_outreorder[0] = new int[0][0];
					}
				
			} else { // if the variables are reorderd ie not preserved from the left side of the join, the left part of the join is not included in the output
				_outreorder[0] = new int[0][0];
			}
			
			ArrayList<Integer> indices1 = new ArrayList<Integer>();
			ArrayList<Integer> invs1 = new ArrayList<Integer>();

			for(int j=0;j<_inreorder.length;j++){
				int indexOf = firstIndexOf(_outmask, _inmask[_inreorder[j]]);
				if(indexOf!=-1){
					indices1.add(new Integer(j));
					invs1.add(new Integer(indexOf));
				}
			}

				if(indices1.size()>0){
					_outreorder[1] = new int[indices1.size()][2]; 
					for(int k=0;k<indices1.size();k++){
						_outreorder[1][k][0] = indices1.get(k).intValue();
						_outreorder[1][k][1] = invs1.get(k).intValue();
					}
				} else {
					_outreorder[1] = new int[0][0];
				}
		} else {
			// Without a reorder the binding is the whole input row, so there is no leftover row,
			// and slot 1 covers every input column found in _outmask.
			_outreorder[0] = new int[0][0];
			indices = new ArrayList<Integer>();
			invs = new ArrayList<Integer>();
			for(int i=0;i<_inmask.length;i++){
				int indexOf = firstIndexOf(_outmask, _inmask[i]);
				if(indexOf!=-1){
					indices.add(new Integer(i));
					invs.add(new Integer(indexOf));
				}
			}

				if(indices.size()>0){
					_outreorder[1] = new int[indices.size()][2]; 
					for(int k=0;k<indices.size();k++){
						_outreorder[1][k][0] = indices.get(k).intValue();
						_outreorder[1][k][1] = invs.get(k).intValue();
					}
				} else {
					_outreorder[1] = new int[0][0];
				}

		}


		indices = new ArrayList<Integer>();
		invs = new ArrayList<Integer>();

		// The source index is the variable's position in the query's project list, which is how
		// run() reads each answer row.
		for(int i=0;i<rightMask.length;i++){
			int indexOf = firstIndexOf(_outmask, rightMask[i]);
			if(indexOf!=-1){
				indices.add(new Integer(i));
				invs.add(new Integer(indexOf));
			}
		}

			if(indices.size()>0){
				_outreorder[2] = new int[indices.size()][2]; 
				for(int k=0;k<indices.size();k++){
					_outreorder[2][k][0] = indices.get(k).intValue();
					_outreorder[2][k][1] = invs.get(k).intValue();
				}
			} else {
				_outreorder[2] = new int[0][0];
			}
	}

	/**
	 * Linear search with equals(); returns the first matching position, or -1 when n is absent.
	 */
	public int firstIndexOf(Node[] index, Node n){
		for(int i=0;i<index.length;i++)
			if(index[i].equals(n)) return i;
		return -1;
	}

	public String toString() {
		return getName() + " result queue size " + _results.size();
	}
}
