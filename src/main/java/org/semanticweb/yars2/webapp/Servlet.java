/*
 * Answers SPARQL-style GET queries using whichever back end Listener stored in the servlet
 * context, and lets PUT and DELETE add or remove N-Quads in the local quad index. For a query,
 * doGet parses the text, then chooses local, RMI or HTTP evaluation, in that priority, according
 * to which attributes exist. It runs the matching algebra transformers and a visitor to obtain a
 * QueryIterator, optionally wraps it for ranking, and picks a serialiser from the accept parameter
 * or the Accept header. POST is always rejected.
 */
package org.semanticweb.yars2.webapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.semanticweb.jars2.reconrank.runtime.RankingIterator;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.parser.QueryParser;
import org.semanticweb.yars2.query.parser.javacc.ParseException;
import org.semanticweb.yars2.query.serialise.HTMLSerialiser;
import org.semanticweb.yars2.query.serialise.JSONSerialiser;
import org.semanticweb.yars2.query.serialise.NQSerialiser;
import org.semanticweb.yars2.query.serialise.TextSerialiser;
import org.semanticweb.yars2.query.serialise.XMLSerialiser;
import org.semanticweb.yars2.query.transform.SPARQLAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSDistributedAlgebraTransformer;
import org.semanticweb.yars2.query.transform.YARSRemoteAlgebraTransformer;
import org.semanticweb.yars2.query.visitor.VisitorHTTP;
import org.semanticweb.yars2.query.visitor.VisitorLocal;
import org.semanticweb.yars2.query.visitor.VisitorRMIPlan;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

/**
 * Servlet that provides a query interface.
 * 
 * 
 */
public class Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The unchecked warning comes from casting the HTTPSERVERS attribute to TreeSet<String>.
	 */
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		ServletContext ctx = getServletContext();
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		// A startup failure recorded by Listener makes every query fail with its message.
		Exception ex = (Exception) ctx.getAttribute(Listener.ERROR);

		if (ex != null)
			throw new ServletException(ex.getMessage());

		String query = req.getParameter("query");
		String charenc = req.getCharacterEncoding();
		if (query != null) {
			if (charenc == null)
				charenc = "UTF-8";

			try {
				// The query is re-encoded with the request charset and decoded as UTF-8. With the
				// UTF-8 default this leaves it unchanged; with ISO-8859-1, the bytes of "Ã©"
				// become "é". On an unsupported charset the string is left as it was.
				query = new String(query.getBytes(charenc), "UTF8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// An explicit accept parameter takes precedence over the Accept header.
			String accept = req.getParameter("accept");
			boolean rank = (req.getParameter("rank") != null);
			boolean printvars = (req.getParameter("printvars") != null);

			if (accept == null) {
				accept = req.getHeader("Accept");
			}

			System.out.println("Accept "+accept);
			try {
				Query q = QueryParser.parse(query);
				System.out.println(q);
				QueryIterator results = null;

				KeywordSearcher kwi = (KeywordSearcher) ctx
						.getAttribute(Listener.KWINDEX);
				CompleteQuadIndex cqi = (CompleteQuadIndex) ctx
						.getAttribute(Listener.QUADINDEX);
				RMIClientQP rmic = (RMIClientQP) ctx
						.getAttribute(Listener.RMICLIENT);
				TreeSet<String> serverlist = (TreeSet<String>) ctx.getAttribute(Listener.HTTPSERVERS);

				// Local evaluation wins whenever both index attributes are present; RMI and HTTP
				// are tried only otherwise.
				if (kwi != null && cqi != null) {
					SPARQLAlgebraTransformer sat = new SPARQLAlgebraTransformer();
					Operator sop = sat.transform(q);
					YARSAlgebraTransformer yat = new YARSAlgebraTransformer();
					Operator yop = yat.transform(sop);
					VisitorLocal vl = new VisitorLocal(kwi, cqi);
					results = vl.visit(yop);
				} else if (rmic != null) {
					SPARQLAlgebraTransformer sat = new SPARQLAlgebraTransformer();
					Operator sop = sat.transform(q);
					YARSAlgebraTransformer yat = new YARSAlgebraTransformer();
					Operator yop = yat.transform(sop);
					// The RMI path adds a remote transformation on top of the local YARS algebra,
					// using the client's servers.
					YARSRemoteAlgebraTransformer yrat = new YARSRemoteAlgebraTransformer(
							rmic);
					Operator yrop = yrat.transform(yop);
					VisitorRMIPlan vn = new VisitorRMIPlan(rmic);
					results = vn.visit(yrop);
				} else if (serverlist != null) {
					// The HTTP path transforms the parsed query directly, skipping the SPARQL and
					// YARS algebra steps.
					YARSDistributedAlgebraTransformer ydat = new YARSDistributedAlgebraTransformer();
					Operator dop = ydat.transform(q);
					VisitorHTTP vd = new VisitorHTTP(serverlist);
					results = vd.visit(dop);
				} else {
					throw new ServletException("neither local nor rmi nor http query processing available");
				}

				Variable[] vars;
				Iterator<Node[]> it;
				// Variable names are passed only for SELECT queries; other query forms give the
				// serialisers null.
				if (q.isSelect())
					vars = results.getMask();
				else
					vars = null;

				it = results;

				// Emptiness is tested before any ranking wrapper is applied.
				if (it.hasNext()) {

					if(rank)
						it = new RankingIterator(it);
					
					if (!q.isConstruct() && !q.isDescribe()) {
						if (accept != null
								&& accept
										.contains("application/sparql-results+xml")) {
							resp
									.setContentType("application/sparql-results+xml");
							XMLSerialiser.createOutput(it, vars, out, q
									.isDistinct(), q.isOrdered());
						} else if (accept != null
								&& accept
										.contains("application/sparql-results+json")) {
							resp
									.setContentType("application/sparql-results+json");
							JSONSerialiser.createOutput(it, vars, out);
						} else if (accept != null
								&& accept.contains("text/tab-separated-values")) {
							resp.setContentType("text/tab-separated-values");
							TextSerialiser.createOutput(it, vars, out);
						} else if (accept != null && accept.contains("text/html")){
							resp.setContentType("text/html");
							HTMLSerialiser.createOutput(it, vars, out);
						} else if (accept != null
								&& (accept.contains("application/rdf+nq")
										|| accept.contains("*/*"))) {
							resp.setContentType("application/rdf+nq");
							// With printvars set, the N-Quads output also receives the SELECT
							// variables.
							if (printvars)
								NQSerialiser.createOutput(it, out, vars);
							else
								NQSerialiser.createOutput(it, out);
						} else {
							throw new ServletException("Cannot handle accept-header " + accept + ".");
						}
					} else {
						if (accept != null
								&& (accept.contains("application/rdf+nq") || accept
										.contains("*/*"))) {
							resp.setContentType("application/rdf+nq");
							NQSerialiser.createOutput(it, out);
						} else {
							throw new ServletException(
									"Can only return application/rdf+nq for CONSTRUCT query - Cannot handle accept-header "
											+ accept + ".");
						}
					}
				} else {
					// No results
					
					if(accept!=null && accept.contains("application/sparql-results+xml")){
						//return empty sparql results
						resp
						.setContentType("application/sparql-results+xml");
				// With no results, only the XML and JSON formats produce an empty result document;
				// every other accept value gets 204.
				XMLSerialiser.createOutput(it, vars, out, q
						.isDistinct(), q.isOrdered());
					} else if (accept!=null && accept.contains("application/sparql-results+json")) {
						resp
						.setContentType("application/sparql-results+json");
						JSONSerialiser.createOutput(it, vars, out);
					} else {
						//otherwise:
						resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
						// The status is already 204 here; the writer is closed and the method
						// returns before the final close.
						out.println("no content");
						out.close();
						return;
					}
				}
			} catch (ParseException e) {
				// Only query parse errors become a 400 response; other exceptions from evaluation
				// propagate to the container.
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e
						.getMessage());
				return;
			}
		} else {
			// A GET without a query parameter fails with a ServletException rather than returning
			// a status code.
			throw new ServletException("please specify parameter 'query'");
		}
		out.close();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		throw new ServletException("post not supported, use get/put/delete");
	}

	/**
	 * Streams N-Quads from the request body into the local quad index, one add per parsed
	 * statement.
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ServletContext ctx = getServletContext();
		PrintWriter out = resp.getWriter();
		CompleteQuadIndex cqi = (CompleteQuadIndex) ctx
				.getAttribute(Listener.QUADINDEX);
		// QUADINDEX is only set in local mode, so PUT fails under RMI or HTTP mode.
		if (cqi == null) {
			throw new ServletException("cannot add data, index = null");
		}

		String contentType = req.getHeader("Content-Type");

		// The Content-Type must equal "application/rdf+nq" exactly, so "application/rdf+nq;
		// charset=UTF-8" gets a 400.
		if (contentType != null && contentType.equals("application/rdf+nq")) {
			int i = 0;
			try {
				NxParser nxp = new NxParser(req.getInputStream());
				while (nxp.hasNext()) {
					Node[] ns = nxp.next();
					cqi.add(ns);
					i++;
				}
				// 201 is set only after the whole body is parsed; a parse error mid-stream keeps
				// the quads already added and fails the request.
				resp.setStatus((HttpServletResponse.SC_CREATED));
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		} else {
			resp
					.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"Wrong content type, only know application/rdf+nq");
			out.close();
			return;
		}
		out.close();
	}

	/**
	 * Mirrors doPut, but removes each parsed quad and answers 200 when the whole body has been
	 * processed.
	 */
	public void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ServletContext ctx = getServletContext();
		PrintWriter out = resp.getWriter();
		CompleteQuadIndex cqi = (CompleteQuadIndex) ctx
				.getAttribute(Listener.QUADINDEX);
		// As with PUT, deletion works only when a local quad index was loaded.
		if (cqi == null) {
			throw new ServletException("cannot remove data, index = null");
		}

		String contentType = req.getHeader("Content-Type");

		if (contentType != null && contentType.equals("application/rdf+nq")) {
			int i = 0;
			try {
				NxParser nxp = new NxParser(req.getInputStream());
				while (nxp.hasNext()) {
					Node[] ns = nxp.next();
					cqi.remove(ns);
					i++;
				}
				resp.setStatus(HttpServletResponse.SC_OK);
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		} else {
			resp
					.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"Wrong content type, only know application/rdf+nq");
			out.close();
			return;
		}
		out.close();
	}
}
