/*
 * Builds the local quad indexes from several queues of statements. run creates the index directory
 * and opens one unsorted .nqx output per entry of Yars2.QUAD_INDEX_FILES. It then starts one
 * LocalIndexStreamThread per queue, all sharing the same table of outputs. Once the stream threads
 * have ended, it closes the outputs and sorts each .nqx file into a matching .idx file. A failure
 * ends run early and is left in _error for successful and getException. On a failed setup the
 * queues are drained so that their producers can finish.
 */
package org.semanticweb.yars2.rmi.index;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;

import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.sort.Sorter;

public class LocalIndexBuilderThread extends BuilderThread {
	private NodeArrayBlockingQueue[] _q;
	private String _indexpath;
	private IndexPatternMatcher.Element[] _order;
	/**
	 * Holds one element per queue: queue i is handled by a stream thread for _hashedBy[i].
	 */
	private IndexPatternMatcher.Element[] _hashedBy;
	/**
	 * Holds the output for each index file, keyed by position in Yars2.QUAD_INDEX_FILES and shared
	 * with every stream thread.
	 */
	private Hashtable<Integer, NodeBlockOutputStream> _indices;
	
	public LocalIndexBuilderThread(NodeArrayBlockingQueue[] q, String indexpath, IndexPatternMatcher.Element[] order, IndexPatternMatcher.Element[] hashedBy) {
		_q = q;
		_indexpath = indexpath;
		_order = order;
		_hashedBy = hashedBy;
		_indices = new Hashtable<Integer, NodeBlockOutputStream>();
	}
	
	public void run() {
		setName(this.getClass().getName());
		System.err.println("Started thread " + getName());
		long b4 = System.currentTimeMillis();
		
		System.err.println("Preparing for index build to path " + _indexpath);
        File dir = new File(_indexpath);
        if(!dir.exists()) {
        	System.err.println("Creating directory " + dir);
            dir.mkdirs();
        } else if (!dir.isDirectory()){
        	_error = new IOException("Cannot create directory " + _indexpath + ". Path already taken by a file");
        	drain();
			return;
        }
		// Made absolute and ending in a slash, so that file names can be appended directly below.
		_indexpath = dir.getAbsolutePath() + "/";
		
        for(int i=0;i<Yars2.QUAD_INDEX_FILES.length;i++){
    		String filename=_indexpath+Yars2.QUAD_INDEX_FILES[i]+".nqx";
    		NodeBlockOutputStream nbos;
			try {
				nbos = new NodeBlockOutputStream(filename);
				// HASHED_BY and QUAD_INDEX_ORDER are read at the same position as
				// QUAD_INDEX_FILES, so each needs at least as many entries.
				nbos.setHashedBy(Yars2.HASHED_BY[i]);
				nbos.setSorted(false);
				
				nbos.setOrder(Yars2.QUAD_INDEX_ORDER[i]);
				nbos.setComment(Yars2.QUAD_INDEX_FILES[i]+" built from remote.");
			} catch (IOException e) {
				_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
				drain();
				return;
			}
    		_indices.put(i,nbos);
        }
        
        System.err.println("Thread " + getName() + " starting index build...");
        LocalIndexStreamThread[] threads = new LocalIndexStreamThread[_q.length];
        for (int i=0; i<_q.length; i++) {
        	// Each stream thread writes to the outputs whose hash element matches its own, so the
        	// outputs fill concurrently from the different queues.
        	threads[i] = new LocalIndexStreamThread(_q[i], _indices, _order, _hashedBy[i]);
        	threads[i].start();
        }
        // Threads are joined in order, and run stops at the first one that failed, keeping its
        // message.
        for (int i=0; i<_q.length;i++) {
        	try {
				threads[i].join();
			} catch (InterruptedException e) {
				_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
				return;
			}
        	if (!threads[i].successful()) {
        		_error = new Exception("Exception in thread " + getName() + ":\n" + threads[i].getException().getMessage());
    			return;
        	}
        }
        
        Collection<NodeBlockOutputStream> nboss=_indices.values();
        // The outputs are closed before sorting, so each .nqx file is complete when it is read
        // back.
        try {
            for(NodeBlockOutputStream nbos:nboss)
            	nbos.close();
        } catch (IOException e) {
			_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
			return;
		}
        
        System.err.println("Thread " + getName() + " starting local index sorting...");

        for(int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++){
        	String in=Yars2.QUAD_INDEX_FILES[i]+".nqx";
        	String out=Yars2.QUAD_INDEX_FILES[i]+".idx";
        	try {
				NodeBlockInputStream nbis=new NodeBlockInputStream(_indexpath+in);
				NodeBlockOutputStream nbos=new NodeBlockOutputStream(_indexpath+out);
				// Sorts within the index directory, using a limit from Yars2.estimateMaxStatements
				// based on the input's statement length. It writes the .idx file that keyword
				// building later reads.
				Sorter.sort(_indexpath,nbis,nbos,Yars2.estimateMaxStatements(nbis.getStatementLength()));
				
				nbis.close();
				nbos.close();
			} catch (IOException e) {
				_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
				return;
			} catch (ParseException e) {
				_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
				return;
			}
        }
        
        System.err.println(getName() + " finished in " + (System.currentTimeMillis() - b4) + " ms");
	}
	
	/**
	 * After a failed setup, reads each queue to its end in a thread of its own, so that the
	 * producer does not block on queues that no stream thread takes from.
	 */
	private void drain() {
		for (NodeArrayBlockingQueue q : _q) {
			final BlockingQueueIterator it = new BlockingQueueIterator(q, Integer.MAX_VALUE);
			// Each queue gets its own thread, so a queue that has not yet finished does not hold
			// back the reading of the others.
			new Thread() {
				public void run() {
					while (it.hasNext())
						it.next();
				}
			}.start();
		}
	}
	
	public String toString() {
		return getName();
	}
}
