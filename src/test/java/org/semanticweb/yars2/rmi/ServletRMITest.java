/*
 * Checks that the query service in serverpath mode, over query servers running as separate
 * processes, gives the same answers as the indexpath service over one index of all the data. start
 * builds the local index first, because its data.nq file is what the query servers are given. Each
 * query then goes to both services, and the sorted answer lines are compared. The server processes
 * and the Jetty servers are shared by the class and torn down together in stop.
 */
package org.semanticweb.yars2.rmi;

import static org.junit.Assert.assertEquals;
import static org.semanticweb.yars2.webapp.ServletTest.get;
import static org.semanticweb.yars2.webapp.ServletTest.lines;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars2.webapp.ServletTest;

/**
 * The query service of the real web.xml in serverpath mode, over two query servers, answers as
 * the service in indexpath mode over all the data does.
 */
public class ServletRMITest {
	@ClassRule
	public static TemporaryFolder _tmp = new TemporaryFolder();
	static ArrayList<Process> _servers = new ArrayList<Process>();
	static String _local, _rmi;
	
	@BeforeClass
	public static void start() throws Exception {
		File dir = _tmp.getRoot();
		StringBuilder b = new StringBuilder(RemoteIndexBuilderTest.DATA);
		for (int i=0; i<50; i++)
			b.append("<http://ex/n" + i + "> <http://ex/knows> <http://ex/n" + (i*7 % 50) + "> <http://ex/g" + (i % 5) + "> .\n");
		_local = ServletTest.start("indexpath", ServletTest.index(_tmp.newFolder("all"), b.toString()));
		// Reads all/data.nq, which index on the previous line wrote; _servers is passed in, and
		// stop destroys whatever processes it holds.
		_rmi = ServletTest.start("serverpath", RMIQueryTest.queryServers(dir, new File(dir, "all/data.nq"), _servers).getPath());
	}
	
	@AfterClass
	public static void stop() throws Exception {
		ServletTest.stop();
		for (Process p : _servers)
			p.destroy();
	}
	
	@Test
	public void sameAnswersAsLocal() throws Exception {
		String[][] queries = {
			{ "SELECT ?x ?y ?z WHERE { ?x e:knows ?y . ?y e:knows ?z }", "text/tab-separated-values" },
			{ "SELECT ?x ?n WHERE { ?x e:knows ?y OPTIONAL { ?x e:name ?n } }", "application/sparql-results+xml" },
			{ "ASK { ?s e:age \"42\" }", "application/sparql-results+json" },
			{ "CONSTRUCT { ?s e:called ?n } WHERE { ?s e:name ?n }", "*/*" },
			{ "DESCRIBE <http://ex/s2>", "application/rdf+nq" },
		};
		for (String[] q : queries) {
			String[] expected = get(_local, q[0], q[1]);
			assertEquals(q[0], "200", expected[0]);
			assertEquals(q[0], lines(expected), lines(get(_rmi, q[0], q[1])));
		}
		assertEquals("400", get(_rmi, "SELEKT", "*/*")[0]);
	}
}
