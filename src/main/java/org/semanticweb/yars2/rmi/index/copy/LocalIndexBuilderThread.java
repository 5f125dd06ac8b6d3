/*
 * Builds this server's share of the quad indices from queues of tuples hashed to it. run first
 * makes the index directory and, for each entry of Yars2.QUAD_INDEX_FILES, a tmp subdirectory with
 * its own SortedBatchWriter. It then starts one LocalIndexStreamThread per queue, all sharing that
 * writer table, and joins them. After every writer is closed, each one is merge-sorted into a
 * sorted .idx file directly under indexpath. Any failure is stored in _error and run returns.
 */
package org.semanticweb.yars2.rmi.index.copy;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;

import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;

/**
 * Creates all indices local to a particular server.
 * 
 *
 */
public class LocalIndexBuilderThread 
extends BuilderThread {
	private String _indexpath;
	private NodeArrayBlockingQueue[] _q;
	/**
	 * Keys are positions in Yars2.QUAD_INDEX_FILES; the merge loop looks up the same keys by
	 * position in Yars2.HASHED_BY.
	 */
	private Hashtable<Integer,SortedBatchWriter> _indices;
	private Element[] _order;
	/**
	 * One element per queue: _hashedBy[t] is paired with _q[t] when the stream threads are made.
	 */
	private Element[] _hashedBy;
	
	/**
	 * 
	 * @param q the instream
	 * @param indexpath the path (folder) of the yars2 index
	 * @param order the order to write each tuple in
	 * @param hashedBy the atom on which the stream is hashed
	 */
	public LocalIndexBuilderThread(NodeArrayBlockingQueue[] q, String indexpath, 
			Element[] order, Element[] hashedBy) {
		_q = q;
		_indexpath = indexpath;
		_order = order;
		_hashedBy = hashedBy;
		_indices = new Hashtable<Integer,SortedBatchWriter>();
	}
	
	public void run() {
		this.setName(this.getClass().getName());
		System.err.println("Started thread " + this.getName());
		long b4 = System.currentTimeMillis();
		
		//Prepare
		System.err.println("Preparing for index build to path " + _indexpath);
		File dir = new File(_indexpath);
		if( ! dir.exists() ) {
			System.err.println("Creating directory " + dir);
			dir.mkdirs();
		} else if (! dir.isDirectory()) {
			// No stream thread will take from the queues after this return, so drain reads them to
			// their end in place of the builders.
			_error = new IOException("Cannot create directory " + _indexpath + ". Path already taken by a file");
			drain();
			return;
		}
		String dirname;
		for(int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++) {
			dirname=_indexpath+"/tmp/"+Yars2.QUAD_INDEX_FILES[i];
			dir = new File(dirname);
			if( ! dir.exists() ) {
				System.err.println("Creating directory " + dir);
				dir.mkdirs();
			} else {
				if (! dir.isDirectory()) {
					_error = new Exception("Exception in thread " + this.getName() + ":\n"+"Directory " + dir + " is already a file!");
					drain();
					return;
				}
			}
			try {
				// The writer works in tmp/<index name>; the final sorted file is written later,
				// one level up.
				SortedBatchWriter sbw = new SortedBatchWriter(dirname);
				_indices.put(i, sbw);
			} catch (IOException e) {
				_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
				drain();
				return;
			}
		}
		
		//Do build
		System.err.println("Thread " + this.getName() + " starting index build...");
		LocalIndexStreamThread[] threads = new LocalIndexStreamThread[_q.length];
		for(int t=0; t<_q.length; t++) {
			// Each stream thread writes only to the writers whose Yars2.HASHED_BY entry equals
			// _hashedBy[t], so each index is filled from the one queue hashed on its element.
			threads[t] = new LocalIndexStreamThread(_q[t], _indices, _order, _hashedBy[t]);
			threads[t].start();
		}
		// Joins in queue order and returns at the first interrupted or failed stream thread,
		// carrying over only its exception message.
		for(int t=0; t<_q.length; t++) {
			try {
				threads[t].join();
			} catch (InterruptedException e) {
				_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
				return;
			}
			if(!threads[t].successful()) {
				_error = new Exception("Exception in thread " + this.getName() + ":\n"+threads[t].getException().getMessage());
				return;
			}
		}
		
		//close all sorted batch writers
		Collection<SortedBatchWriter> sbws = _indices.values();
		try {
			// Every writer must be closed before any merge starts; the first close that fails ends
			// run with _error set.
			for(SortedBatchWriter sbw:sbws) {
				sbw.close();
			}
		} catch (IOException e) {
			_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
			return;
		}
		
		//merge all outfiles
		System.err.println("Thread " + this.getName() + " starting local index sorting...");
		for(int s=0; s<Yars2.HASHED_BY.length; s++) {
			SortedBatchWriter sbw = _indices.get(s);
		
			try {
				// Output goes to indexpath/<index name>.idx and is marked sorted and hashed by the
				// index's Yars2.HASHED_BY entry.
				NodeBlockOutputStream nbos = new NodeBlockOutputStream(
						_indexpath+"/"+Yars2.QUAD_INDEX_FILES[s]+".idx");
				nbos.setHashedBy(Yars2.HASHED_BY[s]);
				nbos.setSorted(true);
				sbw.mergeSort(nbos);
				nbos.close();
			} catch (IOException e) {
				_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
				return;
			} catch (ParseException e) {
				_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
				return;
			}
		}
		
		System.err.println(this.getName()+" finished in " + 
				(System.currentTimeMillis()-b4) + " ms");
	}
	
	/**
	 * After a failed setup, reads each queue to its end in a thread of its own, so that the
	 * producer does not block on queues that no stream thread takes from.
	 */
	private void drain() {
		for(NodeArrayBlockingQueue q : _q) {
			final BlockingQueueIterator it = new BlockingQueueIterator(q, Integer.MAX_VALUE);
			new Thread() {
				public void run() {
					while(it.hasNext())
						it.next();
				}
			}.start();
		}
	}
	
	public String toString() {
		return this.getName();
	}

}
