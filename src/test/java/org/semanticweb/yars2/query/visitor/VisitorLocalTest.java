package org.semanticweb.yars2.query.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.BuildIndex;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.index.combined.QuadStringIndex;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.parser.QueryParser;
import org.semanticweb.yars2.query.serialise.TextSerialiser;
import org.semanticweb.yars2.query.transform.SPARQLAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSAlgebraTransformer;

/**
 * Queries through the service's own path: BuildIndex, the index as the listener loads it, the
 * parser, both transformers, VisitorLocal and a serialiser.
 */
public class VisitorLocalTest {
	static final String P = "PREFIX e: <http://ex/> ";
	static final int BULK = 2500;
	static File _dir;
	static CompleteQuadIndex _cqi;
	static KeywordSearcher _kwi;
	static List<Node[]> _data = new ArrayList<Node[]>();

	@BeforeClass
	public static void build() throws Exception {
		_dir = File.createTempFile("vltest", "");
		_dir.delete();
		_dir.mkdirs();
		StringBuilder b = new StringBuilder();
		b.append("<http://ex/a> <http://ex/name> \"Anna\"@en <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/age> \"31\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/knows> <http://ex/b> <http://ex/g1> .\n");
		b.append("<http://ex/a> <http://ex/knows> <http://ex/c> <http://ex/g2> .\n");
		b.append("<http://ex/b> <http://ex/name> \"Bob \\\"the <b>\\\"\"@de <http://ex/g1> .\n");
		b.append("<http://ex/b> <http://ex/age> \"9\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/g1> .\n");
		b.append("<http://ex/b> <http://ex/knows> <http://ex/c> <http://ex/g1> .\n");
		b.append("<http://ex/c> <http://ex/name> \"Carl\" <http://ex/g2> .\n");
		b.append("<http://ex/c> <http://ex/knows> <http://ex/c> <http://ex/g2> .\n");
		b.append("<http://ex/c> <http://ex/label> \"Anna friend\"@en <http://ex/g2> .\n");
		// enough statements of one predicate to span several blocks of every index
		for (int i = 0; i < BULK; i++)
			b.append("<http://ex/n" + i + "> <http://ex/val> \"" + i + "\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://ex/bulk> .\n");
		File in = new File(_dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(b.toString());
		w.close();
		NxParser p = new NxParser(new FileInputStream(in));
		while (p.hasNext())
			_data.add(p.next());
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", _dir.getPath() + "/index" });
		String indexpath = _dir.getPath() + "/index/";
		// as webapp/Listener.java loads it
		_kwi = new KeywordSearcher(indexpath + "lucene/");
		_cqi = new CompleteQuadIndex();
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			NodeBlockInputStream nbis = new NodeBlockInputStream(indexpath + Yars2.QUAD_INDEX_FILES[i] + ".idx");
			_cqi.put(i, new QuadStringIndex(nbis, new FileInputStream(indexpath + Yars2.QUAD_INDEX_FILES[i] + ".spi")));
		}
	}

	@AfterClass
	public static void clean() {
		delete(_dir);
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	static QueryIterator run(String sparql) throws Exception {
		Query q = QueryParser.parse(sparql);
		return new VisitorLocal(_kwi, _cqi).visit(new YARSAlgebraTransformer().transform(new SPARQLAlgebraTransformer().transform(q)));
	}

	/** tab-separated rows of the result, header first */
	static List<String> tsv(String sparql) throws Exception {
		QueryIterator it = run(sparql);
		StringWriter sw = new StringWriter();
		TextSerialiser.createOutput(it, it.getMask(), new PrintWriter(sw));
		return Arrays.asList(sw.toString().split("\n"));
	}

	static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l.subList(1, l.size()));
		Collections.sort(s);
		return s;
	}

	@Test
	public void selectJoin() throws Exception {
		assertEquals(Arrays.asList("<http://ex/a>\t\"Anna\"@en\t<http://ex/b>", "<http://ex/b>\t\"Bob \\\"the <b>\\\"\"@de\t<http://ex/c>"),
				sorted(tsv(P + "SELECT ?x ?n ?y WHERE { ?x e:name ?n . ?x e:knows ?y . ?y e:knows e:c }")));
	}
}
