package org.semanticweb.yars2.index.keyword;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;

/**
 * Writes the keyword index: one Lucene document per subject that has literal objects. The
 * document holds the subject (SUBJECT, its N3 form), the text of its literals (TEXT) and their
 * language tags (LANG), and is boosted by the subject's in-degree.
 */
public class KeywordIndexWriter {
	public static final String SUBJECT = "subject";
	public static final String TEXT = "text";
	public static final String LANG = "lang";
	
	private IndexWriter _writer;
	
	public KeywordIndexWriter(String dir) throws IOException {
		_writer = new IndexWriter(dir, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
	}
	
	/**
	 * @param spoc statements sorted by subject
	 * @param ocsp the same statements sorted by object, to count each subject's in-degree
	 */
	public void buildKeywordIndegree(Iterator<Node[]> spoc, Iterator<Node[]> ocsp)
	throws IOException, ParseException {
		Node[] in = ocsp.hasNext() ? ocsp.next() : null;
		Node subject = null;
		Document doc = null;
		while (spoc.hasNext()) {
			Node[] ns = spoc.next();
			if (!ns[0].equals(subject)) {
				if (doc!=null)
					in = addDocument(doc, subject, in, ocsp);
				subject = ns[0];
				doc = null;
			}
			if (ns[2] instanceof Literal) {
				Literal l = (Literal) ns[2];
				if (doc==null) {
					doc = new Document();
					doc.add(new Field(SUBJECT, subject.toN3(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				}
				doc.add(new Field(TEXT, l.getUnescapedData(), Field.Store.NO, Field.Index.ANALYZED));
				if (l.getLanguageTag()!=null)
					doc.add(new Field(LANG, l.getLanguageTag().toLowerCase(), Field.Store.NO, Field.Index.NOT_ANALYZED));
			}
		}
		if (doc!=null)
			addDocument(doc, subject, in, ocsp);
	}
	
	/**
	 * Counts the statements with subject as object (ocsp is read up to them), boosts the
	 * document by that in-degree and adds it.
	 * @return the first ocsp statement after those
	 */
	private Node[] addDocument(Document doc, Node subject, Node[] in, Iterator<Node[]> ocsp) throws IOException {
		while (in!=null && in[0].compareTo(subject)<0)
			in = ocsp.hasNext() ? ocsp.next() : null;
		int indegree = 0;
		while (in!=null && in[0].equals(subject)) {
			indegree++;
			in = ocsp.hasNext() ? ocsp.next() : null;
		}
		doc.setBoost(1f + (float) Math.log(1 + indegree));
		_writer.addDocument(doc);
		return in;
	}
	
	public void close() throws IOException {
		_writer.optimize();
		_writer.close();
	}
}
