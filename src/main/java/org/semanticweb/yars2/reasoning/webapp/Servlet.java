/*
 * Answers each GET or POST by reading RDF fetched from the 'url' parameter or given in 'data',
 * parsing it as RDF/XML when format is 'rdfxml' and as Nx otherwise, and writing the statements
 * SimpleReasoner derives to the response. The index and any startup error come from context
 * attributes set by Listener, and the parameters run0 to run16 and allowlit switch rules on.
 */
package org.semanticweb.yars2.reasoning.webapp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openrdf.rio.rdfxml.RdfXmlParser;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;

public class Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		ServletContext ctx = getServletContext();
		PrintWriter out = response.getWriter();
		
		// A failed index load at startup is reported on every request before any parameter is
		// read.
		Exception ioex = (Exception) ctx.getAttribute(Listener.ERROR);
		if(ioex!=null)
			throw new ServletException(ioex.getMessage());
		
		ConceptIndex ci = (ConceptIndex) ctx.getAttribute(Listener.CONCEPTINDEX);
		SimpleReasoner sr = new SimpleReasoner(ci);
		String url = request.getParameter("url");
		String format = request.getParameter("format");
		String data = request.getParameter("data");
		String allowl = request.getParameter("allowlit");
		
		try {
			
			boolean allowlit = false;
			InputStream is;
			boolean[] runb = new boolean[SimpleReasoner.RULES];
			
			if(url==null||url.equals("")){
				if(data==null)
					throw new ServletException("please specify parameter 'url' or 'data'");
				else
					is = new ByteArrayInputStream(data.getBytes("utf-8"));
			}
			else{
				URL u = new URL(url);
				// only http(s) documents are fetched, never local files or hosts on internal addresses, nor after a redirect
				for(int hops=0; ; hops++){
					if(!u.getProtocol().equals("http")&&!u.getProtocol().equals("https"))
						throw new ServletException("parameter 'url' must be an http or https URL");
					// Every resolved address is checked, not just the first; the masked first-byte
					// test also rejects IPv6 addresses whose top seven bits match 0xfc, which the
					// InetAddress predicates leave out.
					for(InetAddress a : InetAddress.getAllByName(u.getHost()))
						if(a.isLoopbackAddress()||a.isSiteLocalAddress()||a.isLinkLocalAddress()||a.isAnyLocalAddress()
								||(a instanceof Inet6Address&&(a.getAddress()[0]&0xfe)==0xfc))
							throw new ServletException("parameter 'url' must not point to an internal address");
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setInstanceFollowRedirects(false);
					int code = c.getResponseCode();
					String location = c.getHeaderField("Location");
					// Any response other than a 3xx with a Location header ends the loop; for 4xx
					// and 5xx codes getInputStream throws, and the catch below wraps that.
					if(code<300||code>399||location==null){
						is = c.getInputStream();
						break;
					}
					// Hop 0 is the requested URL, so 20 redirects are followed and a 21st fails;
					// each relative Location resolves against the current URL and is rechecked at
					// the top of the loop.
					if(hops==20)
						throw new ServletException("parameter 'url' redirects too many times");
					c.disconnect();
					u = new URL(u, location);
				}
			}
			if(allowl!=null&&allowl.equals("on"))
				allowlit=true;
			
			for(int i=0; i<SimpleReasoner.RULES; i++){
				String runi = request.getParameter("run"+i);
				runb[i] = (runi!=null&&runi.equals("on"));
			}
			
			Iterator<Node[]> in;
			if(format!=null&&format.equals("rdfxml")){
				RdfXmlParser rxp = new RdfXmlParser();
				StatementCollector sc = new StatementCollector();
				rxp.setStatementHandler(sc);
				rxp.setVerifyData(true);
				if(url!=null&&!url.equals(""))
					rxp.parse(is, url);
				else
					rxp.parse(is, "http://nobaseuri.com/");
				
				in = sc.iterator();	
			}
			else
				in = new NxParser(is);
				
			sr.performReasoning(runb, allowlit, in, out);		
			
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} 
	}
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
