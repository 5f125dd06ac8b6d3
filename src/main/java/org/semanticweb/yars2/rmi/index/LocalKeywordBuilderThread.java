/*
 * Builds a keyword index in the lucene subdirectory of the index path from two sorted index files.
 * These are the .idx forms of the first and third Yars2.QUAD_INDEX_FILES entries, both scanned as
 * quad strings. An IO or parse failure is kept in _error and ends the run without the timing
 * message.
 */
package org.semanticweb.yars2.rmi.index;

import java.io.IOException;

import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordIndexWriter;

public class LocalKeywordBuilderThread extends BuilderThread {
	private String _indexpath;
	
	public LocalKeywordBuilderThread(String indexpath) {
		_indexpath = indexpath;
	}
	
	public void run() {
		setName(this.getClass().getName());
		System.err.println("Started thread " + getName());
		long b4 = System.currentTimeMillis();
		
		// The path is joined without a separator, so it must already end in one, as the absolute
		// path with a trailing slash made by LocalIndexBuilderThread does.
		String spoc=_indexpath;
		spoc+=Yars2.QUAD_INDEX_FILES[0];
		spoc+=".idx";

		String ocsp=_indexpath;
		ocsp+=Yars2.QUAD_INDEX_FILES[2];
		ocsp+=".idx";
		
		try {
			NodeBlockInputStream nbspoc=new NodeBlockInputStream(spoc);
			NodeBlockInputStream nbocsp=new NodeBlockInputStream(ocsp);
			KeywordIndexWriter kwi=new KeywordIndexWriter(_indexpath+"lucene/");
			kwi.buildKeywordIndegree(new QuadStringScanIterator(nbspoc),new QuadStringScanIterator(nbocsp));
			kwi.close();
			nbspoc.close();
		} catch (IOException e) {
			_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
			return;
		} catch (ParseException e) {
			_error = new Exception("Exception in thread " + getName() + ":\n" + e.getMessage());
			return;
		}
		System.err.println(getName() + " finished in " + (System.currentTimeMillis() - b4) + " ms");
	}
	
	public String toString() {
		return getName();
	}
}
