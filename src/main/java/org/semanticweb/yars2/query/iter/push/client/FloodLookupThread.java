/*
 * Sends one query to every server but this one, each on its own RemoteLookupThread that writes
 * into the shared result queue. It waits for those threads and copies an error from any failed one
 * into its own _error. It then marks itself done and puts a single poison token, so the reader
 * sees one end of stream for all servers. Threads still alive after that are halted.
 */
package org.semanticweb.yars2.query.iter.push.client;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.push.LookupThread;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class FloodLookupThread extends LookupThread {
	private RMIClientQP _client;
	private Servers _servers;
	private NodeArrayBlockingQueue _results;
	private Operator _query;
	
	public FloodLookupThread(RMIClientQP client, Servers servers, Operator query, NodeArrayBlockingQueue results) {
		_client = client;
		_query = query;
		_servers = servers;
		_results = results;
	}

	public void run() {
		// With thisServerId -1 no index is skipped and every server gets a thread; otherwise the
		// array is one shorter.
		int count = _servers.getServerCount();
		if(_servers.thisServerId() != -1)
			count--;
		
		RemoteLookupThread[] threads = new RemoteLookupThread[count];
		int j = 0;
		for(int i=0; i<_servers.getServerCount(); i++)
			if(i != _servers.thisServerId()) {
				threads[j] = new RemoteLookupThread(_client, i, _query, _results, true);
				threads[j].start();
				j++;
			}
		
		while(!_done)
			try {
				// Each join waits at most 120000 ms, one thread after another, so the total wait
				// can reach two minutes per thread still running.
				for(int i=0; i<threads.length; i++)
					if(threads[i].isAlive())
						threads[i].join(120000);
				for(int i=0; i<threads.length; i++)
					if(threads[i].error() != null)
						_error = threads[i].error();
				_done = true;
				_results.put(NodeArrayBlockingQueue.POISON_TOKEN);
			} catch (InterruptedException e) {
				// After an interrupt the loop runs the waits again unless halt() set _done, in
				// which case it ends without putting a poison token.
				e.printStackTrace();
			}
			
		for(int i=0; i<threads.length; i++)
			if(threads[i].isAlive())
				threads[i].halt();
	}
	
	public String toString() {
		return getName() + " result queue size " + _results.size();
	}
}
