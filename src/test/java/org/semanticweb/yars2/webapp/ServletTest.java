/*
 * Runs the query web app from src/main/webapp in embedded Jetty, with its descriptor joined as the
 * container does. It checks the HTTP answers over an index that BuildIndex makes from the quads A
 * and B, and over a front whose two peers each hold one of them. ServletRMITest also uses the
 * static helpers. index writes and indexes data, start hosts one app and records it in _jetty, get
 * sends a query with P put first and the format as the accept parameter, and lines sorts an answer
 * so comparisons ignore row order.
 */
package org.semanticweb.yars2.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars2.cli.BuildIndex;

/**
 * The query service as the container joins it from the real web.xml, over a BuildIndex folder
 * (indexpath) and as a front over two such services (serverslistpath).
 */
public class ServletTest {
	static final String P = "PREFIX e: <http://ex/> ";
	/**
	 * Three quads in graph g1; the name of b holds non-ASCII characters to test encoding.
	 */
	static final String A =
		"<http://ex/a> <http://ex/name> \"Anna\"@en <http://ex/g1> .\n" +
		"<http://ex/a> <http://ex/knows> <http://ex/b> <http://ex/g1> .\n" +
		"<http://ex/b> <http://ex/name> \"B\u00f6b \u65e5\u672c\"@de <http://ex/g1> .\n";
	static final String B =
		"<http://ex/c> <http://ex/name> \"Carl\" <http://ex/g2> .\n" +
		"<http://ex/c> <http://ex/label> \"Anna friend\"@en <http://ex/g2> .\n";
	
	@ClassRule
	public static TemporaryFolder _tmp = new TemporaryFolder();
	/**
	 * Holds every server that start hosts, including the peers started inside tests and those of
	 * other test classes; stop stops and clears them all.
	 */
	static List<Server> _jetty = new ArrayList<Server>();
	static String _url;
	
	@BeforeClass
	public static void start() throws Exception {
		_url = start("indexpath", index(_tmp.newFolder("ab"), A + B));
	}
	
	@AfterClass
	public static void stop() throws Exception {
		for (Server s : _jetty)
			s.stop();
		_jetty.clear();
	}
	
	/** BuildIndex of the data into dir/index; returns that folder */
	public static String index(File dir, String data) throws Exception {
		// The input stays as dir/data.nq next to the index, and ServletRMITest reads it from
		// there.
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(data);
		w.close();
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", dir.getPath() + "/index" });
		return dir.getPath() + "/index";
	}
	
	/** Hosts the query web app of src/main/webapp on a free port with one context parameter; returns its URL. */
	public static String start(String param, String value) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the first connector
		// once the server has started.
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/");
		ctx.setResourceBase("src/main/webapp");
		// Both paths are relative to the working directory, so these tests must run from the
		// project root.
		ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		ctx.setInitParameter(param, value);
		// Parent-first class loading makes the app use the classes already on the test classpath.
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		_jetty.add(server);
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}
	
	/** @return status, content type and body of the request */
	public static String[] http(String method, String url, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// A body and its Content-Type are sent only when contentType is given; with null, the
		// request has none.
		if (contentType != null) {
			c.setRequestProperty("Content-Type", contentType);
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for an error status, so error bodies come
		// from the error stream, which can be null.
		InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0; )
				b.write(buf, 0, n);
		}
		return new String[] { String.valueOf(status), c.getContentType(), b.toString("UTF-8") };
	}
	
	public static String[] get(String url, String query, String accept) throws Exception {
		// The format goes as a query parameter, not as an Accept header. A URL that already has
		// parameters, such as _url + "?rank", gets "&query=…" appended in place of "?query=…".
		return http("GET", url + (url.contains("?") ? "&" : "?") + "query=" + URLEncoder.encode(P + query, "UTF-8")
				+ (accept == null ? "" : "&accept=" + URLEncoder.encode(accept, "UTF-8")), null, null);
	}
	
	/** the answer's lines, sorted */
	public static List<String> lines(String[] r) {
		// split drops trailing empty strings, so a final newline adds no line. After sorting, a
		// TSV header such as "?s\t?n" comes after the "<" rows, since '?' sorts after '<'.
		List<String> l = new ArrayList<String>(Arrays.asList(r[2].split("\n")));
		Collections.sort(l);
		return l;
	}
	
	@Test
	public void selectInEveryFormat() throws Exception {
		String q = "SELECT ?s ?n WHERE { ?s e:name ?n }";
		String[] r = get(_url, q, "application/sparql-results+xml");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("application/sparql-results+xml"));
		assertTrue(r[2], r[2].contains("<binding name=\"n\"><literal xml:lang=\"en\">Anna</literal></binding>"));
		r = get(_url, q, "application/sparql-results+json");
		assertTrue(r[2], r[2].contains("{\"s\":{\"type\":\"uri\",\"value\":\"http://ex/c\"},\"n\":{\"type\":\"literal\",\"value\":\"Carl\"}}"));
		r = get(_url, q, "text/tab-separated-values");
		assertEquals(Arrays.asList("<http://ex/a>\t\"Anna\"@en", "<http://ex/b>\t\"B\u00f6b \u65e5\u672c\"@de", "<http://ex/c>\t\"Carl\"", "?s\t?n"), lines(r));
		r = get(_url, q, "text/html");
		assertTrue(r[1], r[1].startsWith("text/html"));
		assertTrue(r[2], r[2].contains("<tr><th>?s</th><th>?n</th></tr>"));
		List<String> nq = Arrays.asList("<http://ex/a> \"Anna\"@en .", "<http://ex/b> \"B\u00f6b \u65e5\u672c\"@de .", "<http://ex/c> \"Carl\" .");
		r = get(_url, q, "application/rdf+nq");
		assertTrue(r[1], r[1].startsWith("application/rdf+nq"));
		assertEquals(nq, lines(r));
		assertEquals(nq, lines(get(_url + "?rank", q, "application/rdf+nq")));
		r = get(_url + "?printvars", q, "*/*");
		// With printvars, the answer opens with the variable names as a line of their own.
		assertTrue(r[2], r[2].startsWith("?s ?n .\n"));
	}
	
	@Test
	public void askConstructDescribeAndKeywords() throws Exception {
		assertTrue(get(_url, "ASK { ?s e:name \"Carl\" }", "application/sparql-results+xml")[2].contains("<boolean>true</boolean>"));
		assertEquals("{\"head\":{},\"boolean\":false}", get(_url, "ASK { ?s e:name \"Dora\" }", "application/sparql-results+json")[2].trim());
		assertEquals(Arrays.asList("<http://ex/a> <http://ex/n> \"Anna\"@en .", "<http://ex/c> <http://ex/n> \"Carl\" ."),
				lines(get(_url, "CONSTRUCT { ?s e:n ?n } WHERE { ?s e:name ?n FILTER isLiteral(?n) FILTER (?s != e:b) }", "*/*")));
		// DESCRIBE answers statements, not bindings
		assertEquals(Arrays.asList("<http://ex/c> <http://ex/label> \"Anna friend\"@en .", "<http://ex/c> <http://ex/name> \"Carl\" ."),
				lines(get(_url, "DESCRIBE <http://ex/c>", "application/rdf+nq")));
		// A DESCRIBE cannot be written as bindings, so asking for a results format gives 500.
		assertEquals("500", get(_url, "DESCRIBE <http://ex/c>", "application/sparql-results+xml")[0]);
		// a template blank node is a new node in each solution
		Set<String> bnodes = new HashSet<String>();
		for (String l : lines(get(_url, "CONSTRUCT { ?s e:n [ e:v ?n ] } WHERE { ?s e:name ?n }", "*/*")))
			bnodes.add(l.split(" ")[l.startsWith("_:") ? 0 : 2]);
		// Three solutions, for a, b and c, each with its own blank node, give three distinct
		// labels, even though each label appears on two lines.
		assertEquals(3, bnodes.size());
		String[] r = get(_url, "SELECT ?s WHERE { ?s e:name ?n . FILTER <http://sw.deri.org/2006/07/yars2/keyword>(?s, \"anna\") }", "text/tab-separated-values");
		// The keyword test is on ?s, so c matches through its label "Anna friend" although its
		// name is Carl, and "anna" matches "Anna" regardless of case.
		assertEquals(Arrays.asList("<http://ex/a>", "<http://ex/c>", "?s"), lines(r));
	}
	
	@Test
	public void textBeyondLatin1() throws Exception {
		String[] r = get(_url, "SELECT ?s ?n WHERE { ?s e:name ?n FILTER (?n = \"B\u00f6b \u65e5\u672c\"@de) }", "application/sparql-results+json");
		assertTrue(r[1], r[1].toLowerCase().contains("charset=utf-8"));
		assertTrue(r[2], r[2].contains("\"value\":\"B\u00f6b \u65e5\u672c\""));
	}
	
	@Test
	public void noResults() throws Exception {
		String q = "SELECT ?s WHERE { ?s e:nothing ?o }";
		for (String accept : new String[] { "application/rdf+nq", "text/tab-separated-values", "text/html" })
			assertEquals(accept, "204", get(_url, q, accept)[0]);
		String[] r = get(_url, q, "application/sparql-results+xml");
		// XML and JSON still answer 200, with an empty results element or an empty bindings array,
		// where the formats above give 204.
		assertEquals("200", r[0]);
		assertTrue(r[2], r[2].contains("<results distinct=\"false\" ordered=\"false\">\n</results>"));
		assertTrue(get(_url, q, "application/sparql-results+json")[2].contains("\"bindings\":["));
	}
	
	@Test
	public void errorStatus() throws Exception {
		String[] r = get(_url, "SELEKT ?s WHERE { ?s ?p ?o }", "*/*");
		assertEquals("400", r[0]);
		assertTrue(r[2], r[2].contains("expected SELECT"));
		// A GET with no query parameter at all is a 500, not a 400.
		assertEquals("500", http("GET", _url, null, null)[0]);
		// an Accept that no serialiser matches is an error, not an empty answer
		assertEquals("500", get(_url, "SELECT ?s WHERE { ?s e:name ?n }", "image/png")[0]);
		assertEquals("500", get(_url, "CONSTRUCT { ?s e:n ?n } WHERE { ?s e:name ?n }", "text/html")[0]);
		assertEquals("500", http("POST", _url, "application/rdf+nq", "")[0]);
	}
	
	@Test
	public void putAndDelete() throws Exception {
		String st = "<http://ex/z> <http://ex/name> \"Zo\u00eb\" <http://ex/g3> .\n";
		String q = "SELECT ?n WHERE { e:z e:name ?n }";
		// A PUT with a text/plain body is refused with 400 and adds nothing, as the 204 of the
		// next query shows.
		assertEquals("400", http("PUT", _url, "text/plain", st)[0]);
		assertEquals("204", get(_url, q, "*/*")[0]);
		assertEquals("201", http("PUT", _url, "application/rdf+nq", st)[0]);
		assertEquals("\"Zo\u00eb\" .\n", get(_url, q, "*/*")[2]);
		assertEquals("400", http("DELETE", _url, "text/plain", st)[0]);
		assertEquals("\"Zo\u00eb\" .\n", get(_url, q, "*/*")[2]);
		// Deleting the statement returns the shared index to A and B only, for the other tests.
		assertEquals("200", http("DELETE", _url, "application/rdf+nq", st)[0]);
		assertEquals("204", get(_url, q, "*/*")[0]);
	}
	
	@Test
	public void frontOverPeers() throws Exception {
		File peers = _tmp.newFile("peers.txt");
		FileWriter w = new FileWriter(peers);
		// The blank line between the two peer URLs checks that the front copes with an empty line
		// in its peers file; one peer holds only A and the other only B.
		w.write(start("indexpath", index(_tmp.newFolder("a"), A)) + "\n\n" + start("indexpath", index(_tmp.newFolder("b"), B)) + "\n");
		w.close();
		String front = start("serverslistpath", peers.getPath());
		String q = "SELECT ?s ?n WHERE { ?s e:name ?n }";
		assertEquals(Arrays.asList("<http://ex/a>\t\"Anna\"@en", "<http://ex/b>\t\"B\u00f6b \u65e5\u672c\"@de", "<http://ex/c>\t\"Carl\"", "?s\t?n"),
				lines(get(front, q, "text/tab-separated-values")));
		assertEquals(Arrays.asList("<http://ex/a>", "<http://ex/c>", "?s"),
				lines(get(front, "SELECT ?s WHERE { ?s e:name ?n . FILTER <http://sw.deri.org/2006/07/yars2/keyword>(?s, \"anna\") }", "text/tab-separated-values")));
		assertEquals(Arrays.asList("<http://ex/a> <http://ex/n> \"Anna\"@en .", "<http://ex/c> <http://ex/n> \"Carl\" ."),
				lines(get(front, "CONSTRUCT { ?s e:n ?n } WHERE { ?s e:name ?n FILTER (?s != e:b) }", "*/*")));
		// a and b have no label, so their ?l column is empty after the tab.
		assertEquals(Arrays.asList("<http://ex/a>\t", "<http://ex/b>\t", "<http://ex/c>\t\"Anna friend\"@en", "?s\t?l"),
				lines(get(front, "SELECT ?s ?l WHERE { ?s e:name ?n OPTIONAL { ?s e:label ?l } }", "text/tab-separated-values")));
		// one answer for all peers, true when any peer's is
		assertEquals(Arrays.asList("\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> ."),
				lines(get(front, "ASK { ?s e:label ?l }", "application/rdf+nq")));
		assertEquals("400", get(front, "SELEKT", "*/*")[0]);
	}
}
