/*
 * Builds a concept index from the TBOX quads, saves it to a fresh temporary file and starts the
 * service as a container would: Listener first, over a proxied context, then Servlet, initialised
 * with a config that returns that same context. Each test then posts name/value parameters
 * straight to doPost through proxied request and response objects. It compares the answer as a
 * sorted set of lines, so output order and repeated lines do not matter. The set-up order matters
 * because the servlet reads what Listener left in the shared context.
 */
package org.semanticweb.yars2.reasoning.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpServer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndexFactory;

/**
 * The reasoning service as a container runs it: Listener loads the serialised concept index
 * named by the context parameter, Servlet answers requests through SimpleReasoner.
 */
public class ReasoningServiceTest {
	/**
	 * The rdf:type predicate in N-Triples form, shared by the input data and the expected answers.
	 */
	static final String T = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	static final String TBOX =
		"<http://ex.org/Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <http://ex.org/Person> <http://ex.org/> .\n"+
		"<http://ex.org/teaches> <http://www.w3.org/2000/01/rdf-schema#domain> <http://ex.org/Teacher> <http://ex.org/> .\n"+
		"<http://ex.org/teaches> <http://www.w3.org/2000/01/rdf-schema#range> <http://ex.org/Course> <http://ex.org/> .\n"+
		"<http://ex.org/taughtBy> <http://www.w3.org/2002/07/owl#inverseOf> <http://ex.org/teaches> <http://ex.org/> .\n"+
		"<http://ex.org/Dutch> <http://www.w3.org/2002/07/owl#onProperty> <http://ex.org/nationality> <http://ex.org/> .\n"+
		"<http://ex.org/Dutch> <http://www.w3.org/2002/07/owl#hasValue> <http://ex.org/NL> <http://ex.org/> .\n"+
		"<http://ex.org/name> <http://www.w3.org/2002/07/owl#inverseOf> <http://ex.org/nameOf> <http://ex.org/> .\n";
	/**
	 * One trigger for each axiom: a subclass member, a domain and range subject, a hasValue
	 * restriction in both directions.
	 */
	static final String DATA =
		"<http://ex.org/alice> "+T+" <http://ex.org/Student> .\n"+
		"<http://ex.org/bob> <http://ex.org/teaches> <http://ex.org/logic> .\n"+
		"<http://ex.org/carl> <http://ex.org/nationality> <http://ex.org/NL> .\n"+
		"<http://ex.org/dora> "+T+" <http://ex.org/Dutch> .\n";
	
	/**
	 * A new folder for each test, so every test gets its own index file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Created anew before each test, over that test's context.
	 */
	private Servlet _servlet;
	
	@Before
	public void start() throws Exception {
		File ci = tmp.newFile("concepts.ci");
		// The TBOX is parsed, built into a concept index and written to the path that the context
		// parameter below hands out.
		ConceptIndex.serialise(ConceptIndexFactory.buildConceptIndex(new NxParser(new ByteArrayInputStream(TBOX.getBytes("utf-8")))), ci.getPath());
		// The context keeps attributes in this map so that whatever Listener sets can later be
		// read back by the servlet through getAttribute.
		final Map<String,Object> attributes = new HashMap<String,Object>();
		final String path = ci.getPath();
		// Only three context methods get an answer; every other call returns null.
		final ServletContext ctx = (ServletContext) proxy(ServletContext.class, (p, m, a) -> {
			switch(m.getName()){
			case "getInitParameter": return a[0].equals(Listener.CONCEPTINDEX) ? path : null;
			case "setAttribute": attributes.put((String)a[0], a[1]); return null;
			case "getAttribute": return attributes.get(a[0]);
			default: return null;
			}
		});
		// Must run before Servlet.init, since both share ctx and the servlet finds its state
		// there.
		new Listener().contextInitialized(new ServletContextEvent(ctx));
		_servlet = new Servlet();
		// The config answers only getServletContext.
		_servlet.init((ServletConfig) proxy(ServletConfig.class, (p, m, a) -> m.getName().equals("getServletContext") ? ctx : null));
	}
	
	/**
	 * Makes a dynamic proxy that implements the single interface c and sends every call to h.
	 */
	static Object proxy(Class<?> c, java.lang.reflect.InvocationHandler h){
		return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, h);
	}
	
	/**
	 * Parameters come as alternating name and value, e.g. ("data", DATA, "run12", "on"); when a
	 * name repeats, the last value wins.
	 */
	private TreeSet<String> request(String... params) throws Exception {
		final Map<String,String> ps = new HashMap<String,String>();
		for(int i=0; i<params.length; i+=2)
			ps.put(params[i], params[i+1]);
		StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// The request answers only getParameter, so headers, the body and the method name all read
		// as null.
		HttpServletRequest req = (HttpServletRequest) proxy(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getParameter") ? ps.get(a[0]) : null);
		HttpServletResponse resp = (HttpServletResponse) proxy(HttpServletResponse.class, (p, m, a) -> m.getName().equals("getWriter") ? pw : null);
		_servlet.doPost(req, resp);
		TreeSet<String> lines = new TreeSet<String>();
		// Blank lines are dropped and the TreeSet discards order and duplicates, so any answer is
		// compared as a set of lines.
		for(String l:sw.toString().split("\n"))
			if(!l.isEmpty())
				lines.add(l);
		return lines;
	}
	
	private static String[] allRules(String... params){
		// Appends run0 … run(RULES-1), each set to "on", after the given pairs; with params
		// ("data", DATA), all[2]="run0", all[3]="on", all[4]="run1", and so on.
		String[] all = Arrays.copyOf(params, params.length+2*SimpleReasoner.RULES);
		for(int i=0; i<SimpleReasoner.RULES; i++){
			all[params.length+2*i] = "run"+i;
			all[params.length+2*i+1] = "on";
		}
		return all;
	}
	
	@Test
	public void answersWhatTheRulesDerive() throws Exception {
		// Only derived triples are expected, not the input: alice is a Person by subClassOf, bob a
		// Teacher by domain, logic a Course by range, logic taughtBy bob by inverseOf, carl Dutch
		// by hasValue, and dora gets nationality NL from being Dutch.
		TreeSet<String> expected = new TreeSet<String>(Arrays.asList(
			"<http://ex.org/alice> "+T+" <http://ex.org/Person> .",
			"<http://ex.org/bob> "+T+" <http://ex.org/Teacher> .",
			"<http://ex.org/logic> "+T+" <http://ex.org/Course> .",
			"<http://ex.org/logic> <http://ex.org/taughtBy> <http://ex.org/bob> .",
			"<http://ex.org/carl> "+T+" <http://ex.org/Dutch> .",
			"<http://ex.org/dora> <http://ex.org/nationality> <http://ex.org/NL> ."));
		assertEquals(expected, request(allRules("data", DATA)));
	}
	
	@Test
	public void rulesAreOffUnlessSent() throws Exception {
		// No runN parameter gives no answer at all; with run12 only the subclass result comes
		// back, and with run7 on and run6 off only the range result does, so "off" counts as not
		// sent.
		assertEquals(0, request("data", DATA).size());
		assertEquals(new TreeSet<String>(Arrays.asList("<http://ex.org/alice> "+T+" <http://ex.org/Person> .")),
				request("data", DATA, "run12", "on"));
		assertEquals(new TreeSet<String>(Arrays.asList("<http://ex.org/logic> "+T+" <http://ex.org/Course> .")),
				request("data", DATA, "run7", "on", "run6", "off"));
	}
	
	@Test
	public void triplesOfEqualHashAreBothAnswered() throws Exception {
		// <Aa> and <BB> hash alike
		String data = "<http://ex.org/Aa> "+T+" <http://ex.org/Student> .\n<http://ex.org/BB> "+T+" <http://ex.org/Student> .\n";
		// Both triples have to appear in the answer, even though their subjects hash alike.
		assertEquals(new TreeSet<String>(Arrays.asList("<http://ex.org/Aa> "+T+" <http://ex.org/Person> .",
				"<http://ex.org/BB> "+T+" <http://ex.org/Person> .")), request("data", data, "run12", "on"));
	}
	
	@Test
	public void literalsOnlyMoveToSubjectsWithAllowlit() throws Exception {
		String data = "<http://ex.org/alice> <http://ex.org/name> \"Alice\"@en .\n";
		// The inverse of name would put the literal "Alice"@en in subject position, so nothing is
		// answered unless allowlit is on.
		assertEquals(0, request(allRules("data", data)).size());
		assertEquals(new TreeSet<String>(Arrays.asList("\"Alice\"@en <http://ex.org/nameOf> <http://ex.org/alice> .")),
				request(allRules("data", data, "allowlit", "on")));
	}
	
	@Test
	public void readsRdfXmlKeepingLiteralTags() throws Exception {
		// A typed node element gives erin the type Student, and xml:lang sets the literal's
		// language tag.
		String rdf = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='http://ex.org/'>"+
			"<ex:Student rdf:about='http://ex.org/erin'><ex:name xml:lang='en'>Erin \"E\"</ex:name></ex:Student></rdf:RDF>";
		// The language tag is kept and the inner quotes come back escaped as \" in the N-Triples
		// output.
		assertEquals(new TreeSet<String>(Arrays.asList("<http://ex.org/erin> "+T+" <http://ex.org/Person> .",
				"\"Erin \\\"E\\\"\"@en <http://ex.org/nameOf> <http://ex.org/erin> .")),
				request(allRules("data", rdf, "format", "rdfxml", "allowlit", "on")));
	}
	
	@Test
	public void needsUrlOrData() throws Exception {
		try{
			// No url and no data parameter must raise a ServletException.
			request(allRules());
			fail();
		}catch(ServletException e){
			assertTrue(e.getMessage().contains("'url' or 'data'"));
		}
		File f = tmp.newFile("data.nt");
		// Writes DATA to a real file so that the file URL below points at readable data.
		java.nio.file.Files.write(f.toPath(), DATA.getBytes("utf-8"));
		// a local file or a host on an internal address is never fetched
		for(String url : new String[]{f.toURI().toString(), "http://127.0.0.1:9/data.nt", "http://[fd00::1]:9/data.nt"})
			try{
				request(allRules("url", url));
				fail(url);
			}catch(ServletException e){
				// A file URL, a loopback host and an IPv6 unique-local host are all rejected with
				// the same message.
				assertTrue(e.getMessage().contains("'url' must"));
			}
	}
	
	@Test
	public void redirectsAreFollowedOnlyToOutsideHosts() throws Exception {
		// stands for outside hosts, reached through a proxy on this machine: a redirect to an outside host or to this machine
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String local = "http://127.0.0.1:"+http.getAddress().getPort()+"/data.nt";
		http.createContext("/", x -> {
			if(x.getRequestURI().getPath().equals("/data.nt")){
				byte[] b = DATA.getBytes("utf-8");
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
			}else{
				// /inside redirects to this machine; any other path except /data.nt redirects to
				// another outside host, whose request for /data.nt comes back through the proxy
				// and gets DATA.
				x.getResponseHeaders().set("Location", x.getRequestURI().getPath().equals("/inside") ? local : "http://192.0.2.2/data.nt");
				// A length of -1 sends the redirect with no body.
				x.sendResponseHeaders(302, -1);
			}
			x.close();
		});
		http.start();
		// These are JVM-wide, so they are cleared in finally to keep later tests from going
		// through the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ""+http.getAddress().getPort());
		try{
			assertEquals(request(allRules("data", DATA)), request(allRules("url", "http://192.0.2.1/outside")));
			request(allRules("url", "http://192.0.2.1/inside"));
			fail();
		}catch(ServletException e){
			assertTrue(e.getMessage().contains("'url' must"));
		}finally{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			http.stop(0);
		}
	}
}
