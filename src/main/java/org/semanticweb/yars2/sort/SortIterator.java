/*
 * Reads the whole input in the constructor, cloning each row into a batch; each time the batch
 * reaches maxInMemory it is sorted and written as a run. If nothing spilled, the iterator walks
 * one sorted in-memory list. Otherwise the remainder becomes a last run and MergeSortIterator
 * merges all runs. hasNext deletes the run files and their folder once the merged stream is
 * exhausted.
 */
package org.semanticweb.yars2.sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

/**
 * Iterates over the input in NodeComparator.NC order without exact duplicates. The input is read
 * in the constructor; batches larger than memory allows are spilled as sorted runs to a temporary
 * folder, which is deleted once the iteration is done.
 */
public class SortIterator implements Iterator<Node[]> {
	private Iterator<Node[]> _sorted;
	private File _runDir = null;
	private ArrayList<NodeBlockInputStream> _runs = new ArrayList<NodeBlockInputStream>();
	
	public SortIterator(Iterator<Node[]> in) throws IOException, ParseException {
		this(in, Yars2.initTempFolder(), Yars2.estimateMaxStatements(Integer.MIN_VALUE));
	}
	
	@SuppressWarnings("unchecked")
	SortIterator(Iterator<Node[]> in, String tmpDir, int maxInMemory) throws IOException {
		ArrayList<Node[]> batch = new ArrayList<Node[]>();
		while (in.hasNext()) {
			// Cloning means the batch holds its own arrays even if the source iterator hands back
			// the same array each time.
			batch.add(in.next().clone());
			// With maxInMemory 3 and 7 rows, runs are spilled after rows 3 and 6, and the last row
			// becomes a third run below.
			if (batch.size()>=maxInMemory) {
				spill(batch, tmpDir);
				batch.clear();
			}
		}
		// No run was written, so no temporary folder exists; an empty input gives an empty
		// iterator.
		if (_runDir==null) {
			_sorted = sortBatch(batch).iterator();
			return;
		}
		if (!batch.isEmpty())
			spill(batch, tmpDir);
		// Drops the batch so its rows can be collected before the merge.
		batch = null;
		
		Iterator<Node[]>[] its = new Iterator[_runs.size()];
		for (int i=0; i<its.length; i++)
			its[i] = new QuadStringScanIterator(_runs.get(i), true);
		// sortBatch removes duplicates only within one run; the merge also drops duplicates that
		// occur across runs.
		_sorted = new MergeSortIterator(its);
	}
	
	/**
	 * Sorts the batch in place and drops exact duplicates.
	 */
	private static ArrayList<Node[]> sortBatch(ArrayList<Node[]> batch) {
		Collections.sort(batch, NodeComparator.NC);
		ArrayList<Node[]> unique = new ArrayList<Node[]>(batch.size());
		for (Node[] ns : batch) {
			if (unique.isEmpty() || NodeComparator.NC.compare(unique.get(unique.size()-1), ns)!=0)
				unique.add(ns);
		}
		return unique;
	}
	
	private void spill(ArrayList<Node[]> batch, String tmpDir) throws IOException {
		if (_runDir==null) {
			// createTempFile reserves a unique name; deleting the file and making a folder of that
			// name gives each sort its own folder.
			_runDir = File.createTempFile("sort", "", new File(tmpDir));
			_runDir.delete();
			_runDir.mkdirs();
		}
		// Runs are numbered by how many already exist: run0.nqx, run1.nqx and so on.
		String name = new File(_runDir, "run"+_runs.size()+".nqx").getPath();
		NodeBlockOutputStream out = new NodeBlockOutputStream(name);
		for (Node[] ns : sortBatch(batch))
			out.write(ns);
		out.close();
		_runs.add(new NodeBlockInputStream(name));
	}
	
	@Override
	public boolean hasNext() {
		if (_sorted.hasNext())
			return true;
		if (_runDir!=null) {
			// all runs are read: delete them
			for (NodeBlockInputStream run : _runs) {
				try {
					run.close();
				} catch (IOException e) {
					System.err.println("Error closing sort run "+run);
				}
				new File(run.toString()).delete();
			}
			_runDir.delete();
			// Setting this to null makes later calls skip the cleanup.
			_runDir = null;
		}
		return false;
	}
	
	@Override
	public Node[] next() {
		return _sorted.next();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
}
