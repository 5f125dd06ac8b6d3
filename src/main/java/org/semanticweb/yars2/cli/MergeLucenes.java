/*
 * Merges one or more existing Lucene indexes into a new one. main opens a reader on each source
 * directory listed after the first argument. mergeLucenes then adds all of them to a writer on the
 * target directory, optimises the result and closes the writer.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.semanticweb.yars.nx.parser.ParseException;

public class MergeLucenes {

	public static void main(String[] args) throws IOException {
		// With fewer than two arguments there is no target and source pair, so usage prints and
		// the process exits with -1.
		if(args.length < 2){usage();}
		IndexReader[] dirs=new IndexReader[args.length-1];
		for(int i=1;i<args.length;i++){
			dirs[i-1]=IndexReader.open(args[i]);
		}
		try {
			mergeLucenes(args[0],dirs);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	public static void usage(){
		System.err.println("usage: java MergeLucenes mergeto/dir/ mergefrom1/dir/ .. mergefromN/dir/");
		System.exit(-1);
	}
	
	public static void mergeLucenes(String dir, IndexReader[] merge) throws IOException, ParseException{
		Analyzer sa = new StandardAnalyzer();
		// The true flag makes the writer create a fresh index at dir instead of appending to one.
		IndexWriter writer = new IndexWriter(dir, sa, true);
		try {
			writer.addIndexes(merge);	
			writer.optimize();
		} finally {
			writer.close();
		}
		System.err.println("DONE!");
	}

}
