/*
 * Runs one query against one remote server on its own thread and pushes each returned row into a
 * shared blocking queue for a consumer. run() gets a response iterator from the client and drains
 * it batch by batch. Unless flood mode is on, it ends the stream with a poison token; in flood
 * mode the caller has to add the end marker. halt() and the queue are the only links to other
 * threads, and error() holds any remote or interrupt failure by the time done() turns true.
 */
package org.semanticweb.yars2.query.iter.push.client;

import java.rmi.RemoteException;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.query.RMIClientQP;
import org.semanticweb.yars2.rmi.query.RMIResponseIteratorQP;

public class RemoteLookupThread extends Thread{
	private RMIClientQP _client;
	private Operator _query;
	private boolean _done;
	private int _server;
	private NodeArrayBlockingQueue _results;
	private boolean _flood;
	private volatile Exception _error;
	
	public RemoteLookupThread(RMIClientQP client, int server, Operator query,
		NodeArrayBlockingQueue results) {
	    _done = false;
	    _flood = false;
	    _client = client;
	    _query = query;
	    _server = server;
	    _results = results;
    }

	public RemoteLookupThread(RMIClientQP client, int server, Operator query,
		NodeArrayBlockingQueue results, boolean flood) {
	    this(client,server,query,results);
	    _flood = flood;
    }

	/**
	 * Setting the flag stops the drain loop at its next check. The interrupt lets a put that
	 * reacts to interrupts end through the InterruptedException branch, which records the error.
	 */
	public void halt(){
		_done = true;
		this.interrupt();
	}
	
	@Override
	public void run() {
		setName(getClass().getName() + " " + _server); 
		long time = System.currentTimeMillis(), time1;
		
		int n = 0;
		
		try {
			RMIResponseIteratorQP rit = _client.query(_server, _query, 2000);

			while (rit.hasNext()&&!_done) {
				Collection<Node[]> ans = rit.next();
				
				// A null batch is logged and skipped, and the loop moves on to the next batch
				// instead of failing.
				if(ans==null){
					System.err.println("query at " + _server + " returned null, something's going wrong");
					continue;
				}
				
				for(Node[] line:ans){
					// n counts the rows handed to the queue and is used only in the closing timing
					// log.
					n++;
					_results.put(line);
				}
			}
			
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
		// Without flood, a failed lookup still ends its stream, and error() tells the consumer that
		// rows are missing.
		if(_error!=null && !_flood)
			try {
				_results.put(NodeArrayBlockingQueue.POISON_TOKEN);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Reached on every exit, including after a remote or interrupt failure, so done() does not
		// tell success from failure; error() does.
		_done = true;
		time1 = System.currentTimeMillis();
		System.err.println(getName() + " hits: " + n + " time elapsed: "+(time1-time) + " ms.");
	}
	
	public boolean done(){
		return _done;
	}
	
	public Exception error(){
		return _error;
	}

	@Override
	public String toString(){
		return getName()+" result queue size " + _results.size();
	}
}
