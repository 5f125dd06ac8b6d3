/*
 * Builds a keyword index under indexpath/lucene/ from two .idx files that the local index build
 * has already written, those at positions 0 and 2 of Yars2.QUAD_INDEX_FILES. Both files are
 * scanned through QuadStringScanIterator and handed together to
 * KeywordIndexWriter.buildKeywordIndegree. An IOException or ParseException is stored in _error
 * and ends run before the timing line is printed.
 */
package org.semanticweb.yars2.rmi.index.copy;

import java.io.IOException;

import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordIndexWriter;

public class LocalKeywordBuilderThread 
extends BuilderThread {
	private String _indexpath;
	
	/**
	 * Builds a keyword index at target location
	 * 
	 * @param indexpath
	 */
	public LocalKeywordBuilderThread(String indexpath) {
		_indexpath = indexpath;
	}
	
	public void run() {
		this.setName(this.getClass().getName());
		System.err.println("Started thread " + this.getName());
		long b4 = System.currentTimeMillis();
		
		// A separator follows indexpath, which comes without one as it does to the index builder.
		// Files 0 and 2 of QUAD_INDEX_FILES are read here.
		String spoc = _indexpath + "/";
		spoc += Yars2.QUAD_INDEX_FILES[0];
		spoc += ".idx";
		
		String ocsp = _indexpath + "/";
		ocsp += Yars2.QUAD_INDEX_FILES[2];
		ocsp += ".idx";
		
		NodeBlockInputStream nbspoc = null;
		NodeBlockInputStream nbocsp = null;
		try {
			nbspoc = new NodeBlockInputStream(spoc);
			nbocsp = new NodeBlockInputStream(ocsp);
			
			// The keyword index lives in a lucene subfolder of the same index path as the .idx
			// files read above.
			KeywordIndexWriter kwi = new KeywordIndexWriter(_indexpath+"/lucene/");
			// Each file gets a fresh scan iterator over its own block stream.
			kwi.buildKeywordIndegree(new QuadStringScanIterator(nbspoc),new QuadStringScanIterator(nbocsp));
			kwi.close();
			
			nbspoc.close();
		} catch (IOException e) {
			_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
			return;
		} catch (ParseException e) {
			_error = new Exception("Exception in thread " + this.getName() + ":\n"+e.getMessage());
			return;
		} 
			
		System.err.println(this.getName()+" finished in " + 
				(System.currentTimeMillis()-b4) + " ms");
	}
	
	public String toString() {
		return this.getName();
	}

}
