/*
 * Builds the data once for the whole class: the shared quads plus 300 knows statements. It indexes
 * them into one local index and also splits them over two query-server JVMs. Each test plans a
 * query both locally and in RMI mode and compares the two answers as text rows, sorted unless the
 * query orders them. The server processes and the RMI client are static state shared by all tests
 * and stopped after the class. Further tests drive the remote and flood iterators directly against
 * server 0 and against a port where no server runs.
 */
package org.semanticweb.yars2.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.BuildIndex;
import org.semanticweb.yars2.cli.NewBuildRemote;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.combined.QuadStringIndex;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.RemoteValuationsIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodIterator;
import org.semanticweb.yars2.query.iter.push.client.FloodJoinIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteIterator;
import org.semanticweb.yars2.query.iter.push.client.RemoteJoinIterator;
import org.semanticweb.yars2.query.parser.QueryParser;
import org.semanticweb.yars2.query.transform.SPARQLAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSRemoteAlgebraTransformer;
import org.semanticweb.yars2.query.visitor.VisitorLocal;
import org.semanticweb.yars2.query.visitor.VisitorRMIPlan;
import org.semanticweb.yars2.rmi.query.RMIClientQP;
import org.semanticweb.yars2.rmi.query.RMIServerQP;

/**
 * Two query servers over the two partitions that NewBuildRemote writes answer as one local index
 * of all the data does, through the plan webapp/Servlet.java makes in RMI mode.
 */
public class RMIQueryTest {
	static final String P = "PREFIX e: <http://ex/> ";
	
	@ClassRule
	public static TemporaryFolder _tmp = new TemporaryFolder();
	/**
	 * Static so that the class-level set-up and tear-down can reach it.
	 */
	static ArrayList<Process> _servers = new ArrayList<Process>();
	static RMIClientQP _rmic;
	static VisitorLocal _local;
	
	@BeforeClass
	public static void start() throws Exception {
		File dir = _tmp.getRoot();
		StringBuilder b = new StringBuilder(RemoteIndexBuilderTest.DATA);
		for (int i=0; i<300; i++)
			b.append("<http://ex/n" + i + "> <http://ex/knows> <http://ex/n" + (i*7 % 300) + "> <http://ex/g" + (i % 5) + "> .\n");
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(b.toString());
		w.close();
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", dir.getPath() + "/all" });
		String all = dir.getPath() + "/all/";
		CompleteQuadIndex cqi = new CompleteQuadIndex();
		// For each quad index, the block file .idx is paired with its .spi file under the same
		// name.
		for (int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++)
			cqi.put(i, new QuadStringIndex(new NodeBlockInputStream(all + Yars2.QUAD_INDEX_FILES[i] + ".idx"), new FileInputStream(all + Yars2.QUAD_INDEX_FILES[i] + ".spi")));
		_local = new VisitorLocal(new KeywordSearcher(all + "lucene/"), cqi);
		
		_rmic = new RMIClientQP(new Servers(queryServers(dir, in, _servers)));
		// Must be called before any query is planned or run through the client.
		_rmic.initServers();
	}
	
	/** NewBuildRemote of in to dir/idx0 (here) and dir/idx1, then a query server over each; returns their servers file */
	static File queryServers(File dir, File in, List<Process> servers) throws Exception {
		// The index-building file has two entries, but only entry 1 gets a JVM, because "-t 0" has
		// NewBuildRemote build share 0 itself.
		File ib = RemoteIndexBuilderTest.serversFile(dir, 2);
		servers.add(RemoteIndexBuilderTest.start(ib, 1, "org.semanticweb.yars2.rmi.index.RMIServerIB", "yars2IBRMIserver"));
		NewBuildRemote.main(new String[] { "-s", ib.getPath(), "-o", dir.getPath() + "/idx%", "-t", "0", "-i", in.getPath() });
		File qp = new File(dir, "qp");
		qp.mkdir();
		// A separate folder, since serversFile always writes servers.dat and would otherwise
		// overwrite the index-building file; this also picks fresh ports.
		qp = RemoteIndexBuilderTest.serversFile(qp, 2);
		for (int i=0; i<2; i++)
			servers.add(RemoteIndexBuilderTest.start(qp, i, RMIServerQP.class.getName(), RMIServerQP.NAME, "-i", dir.getPath() + "/idx" + i));
		return qp;
	}
	
	@AfterClass
	public static void stop() {
		for (Process p : _servers)
			p.destroy();
	}
	
	/** rows as text, columns ordered by variable name, rows sorted unless ordered */
	static List<String> rows(QueryIterator it, boolean ordered) {
		List<String> rows = new ArrayList<String>();
		Variable[] mask = it.getMask();
		while (it.hasNext()) {
			Node[] row = it.next();
			TreeMap<String, String> cols = new TreeMap<String, String>();
			for (int i=0; i<mask.length; i++)
				cols.put(mask[i].toString(), row[i].toN3());
			rows.add(cols.toString());
		}
		if (!ordered)
			Collections.sort(rows);
		return rows;
	}
	
	static void same(String sparql, boolean ordered) throws Exception {
		Operator yop = new YARSAlgebraTransformer().transform(new SPARQLAlgebraTransformer().transform(QueryParser.parse(P + sparql)));
		// The local visitor over the full index gives the reference answer.
		List<String> expected = rows(_local.visit(yop), ordered);
		// A non-empty reference keeps the comparison from passing on two empty answers.
		assertTrue(sparql, expected.size() > 0);
		assertEquals(sparql, expected, remote(sparql, ordered));
	}
	
	static List<String> remote(String sparql, boolean ordered) throws Exception {
		Operator yop = new YARSAlgebraTransformer().transform(new SPARQLAlgebraTransformer().transform(QueryParser.parse(P + sparql)));
		// The remote transformer needs the client to know the servers; VisitorRMIPlan then runs
		// the resulting plan across them.
		return rows(new VisitorRMIPlan(_rmic).visit(new YARSRemoteAlgebraTransformer(_rmic).transform(yop)), ordered);
	}
	
	@Test
	public void pattern() throws Exception {
		same("SELECT ?x ?y WHERE { ?x e:knows ?y }", false);
	}
	
	@Test
	public void join() throws Exception {
		same("SELECT ?x ?y ?z WHERE { ?x e:knows ?y . ?y e:knows ?z }", false);
	}
	
	@Test
	public void optional() throws Exception {
		same("SELECT ?x ?n WHERE { ?x e:knows ?y OPTIONAL { ?x e:name ?n } }", false);
	}
	
	@Test
	public void floods() throws Exception {
		// A pattern with an unbound predicate, or one not tied to one server, has to go to every
		// server.
		same("SELECT ?s ?p ?o WHERE { ?s ?p ?o }", false);
		same("SELECT ?s ?p ?n WHERE { ?s ?p ?o . ?o e:name ?n }", false);
		same("SELECT ?x ?n ?y WHERE { ?x e:name ?n OPTIONAL { ?x ?p ?y } }", false);
	}
	
	@Test
	public void union() throws Exception {
		same("SELECT ?x WHERE { { ?x e:name ?n } UNION { ?x e:age ?a } }", false);
	}
	
	@Test
	public void filterOrderAndSlice() throws Exception {
		same("SELECT ?x ?n WHERE { ?x e:name ?n FILTER (?n != \"other text\") } ORDER BY ?n", true);
		// Needs ?y values in descending order, then skips two and keeps three.
		same("SELECT ?y WHERE { ?x e:knows ?y } ORDER BY DESC(?y) LIMIT 3 OFFSET 2", true);
		same("SELECT DISTINCT ?x WHERE { ?x e:knows ?y } ORDER BY ?x LIMIT 3", true);
		// each server sends its first offset+limit rows
		assertEquals(3, remote("SELECT ?y WHERE { ?x e:knows ?y } LIMIT 3 OFFSET 5", false).size());
	}
	
	/** a join of two single-server parts carries no hash; joined with a flood or united on its server */
	@Test
	public void joinResultWithoutHash() throws Exception {
		// Joins a part answered by one server with patterns that go to all servers.
		same("SELECT ?n ?y ?o WHERE { e:s5 e:knows ?x . ?x e:name ?n . ?y e:knows ?x . ?y ?p ?o }", false);
		// The same join, united with one of its own parts.
		same("SELECT ?x ?y WHERE { { e:s5 e:knows ?x . ?y e:knows ?x } UNION { e:s5 e:knows ?x } }", false);
	}
	
	/** the pattern ?x e:knows ?y ?c projected to ?y, as a plan's right side is */
	static OpQuad knows() {
		// The graph variable ?c lets the pattern match in any graph.
		OpQuad op = new OpQuad(new Quad(new Variable("x"), new Resource("http://ex/knows"), new Variable("y"), new Variable("c")));
		op.setProjectVariables(new ArrayList<Variable>(Arrays.asList(new Variable("y"))));
		return op;
	}
	
	/** left rows (?i, ?x) joined on ?x with server 0; rows as "i x y" */
	static List<String> remoteJoin(List<Node[]> left, boolean leftJoin) {
		Variable[] x = { new Variable("x") };
		Variable[] out = { new Variable("i"), x[0], new Variable("y") };
		// Left rows bind ?i and ?x; the iterator joins them on ?x against the knows pattern at
		// server 0 and returns ?i ?x ?y.
		QueryIterator it = new RemoteJoinIterator(_rmic, 0, new RemoteValuationsIterator(left, new Variable[] { out[0], x[0] }), knows(), x, out, leftJoin);
		List<String> rows = new ArrayList<String>();
		while (it.hasNext()) {
			Node[] r = it.next();
			// In a left join, an unmatched row carries Unbound for ?y, which prints as "-".
			rows.add(r[0] + " " + r[1] + " " + (r[2] instanceof Unbound ? "-" : r[2].toString()));
		}
		Collections.sort(rows);
		return rows;
	}
	
	/**
	 * A join with one server takes more than one batch of left rows, unsorted and sharing join
	 * values, pads unmatched rows of a left join, and ends at once on no left rows.
	 */
	@Test(timeout=60000)
	public void remoteJoin() throws Exception {
		List<Node[]> left = new ArrayList<Node[]>();
		List<String> expected = new ArrayList<String>();
		// k steps down from 299 to 0 and wraps back to 299, so left rows arrive unsorted and
		// repeat join values. Only subjects hashed to server 0 are kept, until there are 2500
		// rows, and i numbers each kept row.
		for (int i=0, k=299; left.size()<2500; k = k==0 ? 299 : k-1) {
			Resource x = new Resource("http://ex/n" + k);
			if (_rmic.getServerFromHash(x) == 0) {
				left.add(new Node[] { new Literal(String.valueOf(i)), x });
				// The only knows statement with subject n_k has object n_(7k mod 300).
				expected.add("" + i++ + " " + x + " http://ex/n" + (k*7 % 300));
			}
		}
		Collections.sort(expected);
		assertEquals(expected, remoteJoin(left, false));
		List<Node[]> none = new ArrayList<Node[]>();
		none.add(new Node[] { new Literal("a"), new Resource("http://ex/none") });
		assertEquals(Arrays.asList("a http://ex/none -"), remoteJoin(none, true));
		// An empty left side must give no rows; the timeout catches a join that waits forever
		// instead.
		assertEquals(0, remoteJoin(new ArrayList<Node[]>(), false).size());
	}
	
	/** A server that cannot be reached fails a lookup and a join, alone or flooded, not ends them empty. */
	@Test(timeout=60000)
	public void remoteFailureIsReported() throws Exception {
		ArrayList<Server> list = new ArrayList<Server>();
		// A port that was free a moment ago, and initServers is never called, so no server answers
		// there.
		list.add(new Server("localhost", RemoteIndexBuilderTest.freePort()));
		RMIClientQP dead = new RMIClientQP(new Servers(list));
		List<Node[]> left = new ArrayList<Node[]>();
		left.add(new Node[] { new Resource("http://ex/n1") });
		Variable[] x = { new Variable("x") }, y = { new Variable("y") };
		// A single lookup, a single join, and the flooded forms of both, all against the one dead
		// server.
		QueryIterator[] its = { new RemoteIterator(dead, 0, knows()),
			new RemoteJoinIterator(dead, 0, new RemoteValuationsIterator(left, x), knows(), x, y),
			new FloodIterator(dead, dead.getServers(), knows()),
			new FloodJoinIterator(dead, dead.getServers(), 0, new RemoteValuationsIterator(left, x), knows(), x, y) };
		for (QueryIterator it : its)
			try {
				it.hasNext();
				// fail() throws an AssertionError, which is not a RuntimeException, so the catch
				// below does not hide it.
				fail(it.toString());
			} catch (RuntimeException e) {
			}
	}
}
