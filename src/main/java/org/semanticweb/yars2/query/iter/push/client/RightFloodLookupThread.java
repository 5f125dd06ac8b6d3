/*
 * Evaluates the right side of a join on every server at once, each server joining its own part of
 * the left input, which arrives on a per-server queue. Remote servers get a
 * RightRemoteLookupThread in flood mode, so none of them ends the shared result queue. This server
 * builds a local join pipeline and runs it on a LocalLookupThread. run() then waits for all
 * workers, copies any worker failure into its own error, adds one poison token, and halts workers
 * still alive after the wait.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.EquiJoinIterator;
import org.semanticweb.yars2.query.iter.local.LeftJoinIterator;
import org.semanticweb.yars2.query.iter.local.ProjectIterator;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.LocalLookupThread;
import org.semanticweb.yars2.query.iter.push.LookupThread;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.query.visitor.Visitor;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class RightFloodLookupThread extends LookupThread {
	private RMIClientQP _client;
	private Operator _query;
	private Variable[] _inmask;
	private NodeArrayBlockingQueue[] _in;
	private Variable[] _outmask;
	private int[] _reorder;
	private boolean _left;
	private Servers _servers;
	private Visitor _visitor;
	private NodeArrayBlockingQueue _results;

	public RightFloodLookupThread(RMIClientQP client, Servers servers, Operator query, NodeArrayBlockingQueue[] in,
	        Variable[] inmask, int[] reorder, Variable[] outmask, NodeArrayBlockingQueue results, boolean left,
	        Visitor visitor) {
		_client = client;
		_query = query;
		_servers = servers;
		_in = in;
		_inmask = inmask;
		_outmask = outmask;
		_reorder = reorder;
		_results = results;
		_left = left;
		_visitor = visitor;
	}

	public RightFloodLookupThread(RMIClientQP client, Servers servers, Operator query, NodeArrayBlockingQueue[] in,
	        Variable[] inmask, int[] reorder, Variable[] outmask, NodeArrayBlockingQueue results, boolean left) {
		this(client, servers, query, in, inmask, reorder, outmask, results, left, null);
	}

	public RightFloodLookupThread(RMIClientQP client, Servers servers, Operator query, NodeArrayBlockingQueue[] in,
	        Variable[] inmask, int[] reorder, Variable[] outmask, NodeArrayBlockingQueue results, Visitor v) {
		this(client, servers, query, in, inmask, reorder, outmask, results, false, v);
	}

	public RightFloodLookupThread(RMIClientQP client, Servers servers, Operator query, NodeArrayBlockingQueue[] in,
	        Variable[] inmask, int[] reorder, Variable[] outmask, NodeArrayBlockingQueue results) {
		this(client, servers, query, in, inmask, reorder, outmask, results, false, null);
	}


	public void run() {
		this.setName(getClass().getName());
		long time = System.currentTimeMillis();
		// The array is indexed by server id. _in needs one input queue per server id too, since
		// _in[i] is read for every i below the server count.
		LookupThread[] threads = new LookupThread[_servers.getServerCount()];
		for (int i = 0; i < _servers.getServerCount(); i++) {
			// The slot whose index equals thisServerId() gets a local pipeline; every other slot
			// queries server i over RMI.
			if (i != _servers.thisServerId()) {
				System.err.println("Starting right side remote iterator for server " + i);
				threads[i] = new RightRemoteLookupThread(_client, i, _query, _in[i], _inmask, _reorder, _outmask, _results, _left, true);
				threads[i].start();
			} else {
				System.err.println("Starting right side local iterator for this server " + i);

				// The local right side is evaluated with the join variables bound.
				QueryIterator right = _visitor.visit(_query, getJoinVars());
				
				QueryIterator left = new BlockingQueueIterator(_in[i], _inmask, 120000);
				
				QueryIterator join;
				
				if(_left)
					join = new LeftJoinIterator(left,right);
				else
					join = new EquiJoinIterator(left, right);
				
				// A projection is added only when the join's own column layout differs from
				// _outmask, so local rows line up with the remote workers' rows in the shared
				// queue.
				if(!NodeComparator.NC.equals(join.getMask(), _outmask))
					join = new ProjectIterator(join, _outmask);
				
				threads[i] = new LocalLookupThread(join, _results, false);
				
				threads[i].start();
			}
		}
		System.err.println("Finished sending queries");
		// The loop repeats only if this thread is interrupted while joining; then every worker is
		// waited for and checked again from index 0. Errors are read in index order, so when
		// several workers fail, the highest failing index wins.
		while (!_done) {
			try {
				for(int i = 0;i<threads.length;i++){
					if (threads[i].isAlive())
						threads[i].join(120000); // TODO: Put proper timeout here
					if (threads[i].error() != null)
						_error = threads[i].error();
				}
				// Done is set before the put, so an interrupt during the put ends the loop without
				// adding the token.
				_done = true;
				_results.put(NodeArrayBlockingQueue.POISON_TOKEN);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Workers still running after their 120000 ms wait are halted here instead of being
		// awaited further.
		for(int i = 0;i<threads.length;i++){
			if (threads[i].isAlive())
				threads[i].halt();
		}
		long time1 = System.currentTimeMillis();
		int qsize = _results.size();
		// The decrement leaves out the poison token added above, so the log counts only result
		// rows still waiting.
		if(qsize>0) qsize--;
		System.err.println(getName() + " current in q: " + qsize + " time elapsed: " + (time1 - time) + " ms.");
	}

	public String toString() {
		return getName() + " result queue size " + _results.size();
	}
	
	/**
	 * The join variables: the input columns that the reorder sends to the other servers.
	 */
	public Variable[] getJoinVars(){
		// Example: inmask [?a,?b,?c] with reorder [2,0] gives [?c,?a], so the length follows the
		// reorder, not the input mask.
		Variable[] vars = new Variable[_reorder.length];
		for(int i = 0; i < vars.length; i++)
			vars[i] = _inmask[_reorder[i]];
		return vars;
	}
}
