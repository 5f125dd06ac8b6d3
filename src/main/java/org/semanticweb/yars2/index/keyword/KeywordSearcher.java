/*
 * Runs a Lucene search over the `TEXT` field, optionally restricted to one language. It turns each
 * hit's stored `SUBJECT` back into a node. All rows are built at once, as one subject node per
 * hit, plus the hit's score when a score variable is given. They are handed to a `KeywordIterator`
 * whose variables follow the same column order.
 */
package org.semanticweb.yars2.index.keyword;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.query.iter.local.KeywordIterator;

/**
 * Searches the keyword index that KeywordIndexWriter writes.
 */
public class KeywordSearcher {
	private IndexSearcher _searcher;

	public KeywordSearcher(String dir) throws IOException {
		_searcher = new IndexSearcher(dir);
	}

	/**
	 * @param lang only subjects with a literal in this language, null for any
	 * @param limit most hits, -1 for all
	 * @param tfidf variable for the score, or null
	 */
	public KeywordIterator getIterator(String query, Variable var, String lang, int limit, Variable tfidf) throws ParseException, IOException {
		Query q = new QueryParser(KeywordIndexWriter.TEXT, new StandardAnalyzer()).parse(query);
		if (lang != null) {
			BooleanQuery bq = new BooleanQuery();
			bq.add(q, BooleanClause.Occur.MUST);
			// `LANG` values are stored lowercased and not analysed, so the tag must be lowercased
			// to match exactly.
			bq.add(new TermQuery(new Term(KeywordIndexWriter.LANG, lang.toLowerCase())), BooleanClause.Occur.MUST);
			q = bq;
		}
		// Lucene needs at least one hit requested. With limit -1 it asks for `maxDoc` hits, that
		// is all. With limit 0 it asks for one, but the loop's `i < limit` keeps every row out.
		int n = limit < 0 ? Math.max(1, _searcher.maxDoc()) : Math.max(1, limit);
		TopDocs td = _searcher.search(q, null, n);
		ArrayList<Node[]> rows = new ArrayList<Node[]>();
		for (int i = 0; i < td.scoreDocs.length && (limit < 0 || i < limit); i++) {
			ScoreDoc sd = td.scoreDocs[i];
			Node subject;
			try {
				// The stored subject is its N3 form. Appending " ." makes a one-node line that
				// `NxParser` accepts, and index 0 is that node.
				subject = NxParser.parseNodes(_searcher.doc(sd.doc).get(KeywordIndexWriter.SUBJECT) + " .")[0];
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				throw new IOException(e.getMessage());
			}
			rows.add(tfidf == null ? new Node[] { subject } : new Node[] { subject, new NumericLiteral(sd.score) });
		}
		return new KeywordIterator(rows, tfidf == null ? new Variable[] { var } : new Variable[] { var, tfidf });
	}
}
