/*
 * Starts small HTTP peers on loopback, each of which records the decoded query string it receives
 * and answers with a fixed status and body. VisitorHTTP runs the distributed plan over the set of
 * their URLs. The first test checks that rows from all peers are merged, ordered and sliced once,
 * and that each peer is sent LIMIT offset+limit with no OFFSET. The second test reads the plan
 * text of an ordered CONSTRUCT.
 */
package org.semanticweb.yars2.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.parser.QueryParser;
import org.semanticweb.yars2.query.transform.YARSDistributedAlgebraTransformer;
import org.semanticweb.yars2.query.visitor.VisitorHTTP;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A query in HTTP mode, planned and run as webapp/Servlet.java does, over small peers of the test's
 * own: one answers rows, one answers 204 and one fails.
 */
public class DistributedQueryTest {
	private List<HttpServer> _peers = new ArrayList<HttpServer>();
	/**
	 * Written by the server's handler threads under its own lock and read by the test once the
	 * iterator is drained.
	 */
	private List<String> _asked = new ArrayList<String>();
	
	@After
	public void stop() {
		for (HttpServer s : _peers)
			s.stop(0);
	}
	
	/**
	 * Returns the peer's /query URL on its free port; status 204 goes out without a body.
	 */
	String peer(final int code, final String body) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/query", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				synchronized (_asked) {
					_asked.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
				}
				// ISO-8859-1 gives one byte for each character, so b.length is the body length
				// that gets announced.
				byte[] b = body.getBytes("ISO-8859-1");
				// -1 announces that no body follows.
				ex.sendResponseHeaders(code, code == 204 ? -1 : b.length);
				if (code != 204) {
					OutputStream out = ex.getResponseBody();
					out.write(b);
					out.close();
				}
				ex.close();
			}
		});
		s.start();
		_peers.add(s);
		return "http://localhost:" + s.getAddress().getPort() + "/query";
	}
	
	@Test
	public void unionOfPeersSlicedOnce() throws Exception {
		// The peers have different ports, so the set holds four distinct URLs.
		TreeSet<String> servers = new TreeSet<String>();
		servers.add(peer(200, "<http://ex/c> <http://ex/d> .\n<http://ex/a> <http://ex/b> .\n"));
		servers.add(peer(200, "<http://ex/b> <http://ex/c> .\n"));
		servers.add(peer(204, ""));
		// This peer fails, yet the test still expects the other peers' rows.
		servers.add(peer(500, "broken"));
		QueryIterator it = new VisitorHTTP(servers).visit(new YARSDistributedAlgebraTransformer().transform(
				QueryParser.parse("SELECT ?x ?y WHERE { ?x <http://ex/p> ?y } ORDER BY ?x LIMIT 2 OFFSET 1")));
		List<String> rows = new ArrayList<String>();
		while (it.hasNext()) {
			Node[] r = it.next();
			rows.add(r[0].toN3() + " " + r[1].toN3());
		}
		// The merged rows sorted by ?x are a b, b c, c d; OFFSET 1 LIMIT 2 leaves b c and c d.
		assertEquals("[<http://ex/b> <http://ex/c>, <http://ex/c> <http://ex/d>]", rows.toString());
		// All four peers are asked, including the one returning 204 and the one returning 500.
		assertEquals(4, _asked.size());
		for (String q : _asked) {
			// 3 is offset 1 plus limit 2, since the offset can only be applied once all rows are
			// merged.
			assertTrue(q, q.contains("LIMIT 3") && !q.contains("OFFSET") && q.contains("accept=application/rdf+nq"));
			// The query text runs from just after "query=" (six characters) up to "&accept=", and
			// it must parse as a query.
			QueryParser.parse(q.substring(q.indexOf("query=") + 6, q.indexOf("&accept=")));
		}
	}
	
	/** a CONSTRUCT goes out without its order, so a server's first rows are no top rows and no limit goes out */
	@Test
	public void orderedConstructSendsNoLimit() throws Exception {
		String plan = new YARSDistributedAlgebraTransformer().transform(QueryParser.parse(
				"CONSTRUCT { ?x <http://ex/p> ?y } WHERE { ?x <http://ex/p> ?y } ORDER BY ?x LIMIT 2 OFFSET 1")).toString();
		// The slice is applied locally after the merge: "offset:1 , limit:2" stays in the plan,
		// but no LIMIT is sent out.
		assertTrue(plan, !plan.contains("LIMIT") && plan.contains("offset:1 , limit:2"));
	}
}
