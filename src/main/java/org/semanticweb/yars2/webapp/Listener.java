/*
 * Sets up one query back end when the web application starts, chosen by which init parameter is
 * present, checked in this order: indexpath, serverpath, serverslistpath. Local mode opens a
 * keyword index plus one disk quad index per entry of Yars2.QUAD_INDEX_FILES. RMI mode builds a
 * client from a servers file. HTTP mode reads a list of server addresses. Each result is published
 * as a servlet context attribute under the key constants, which Servlet reads per request. A
 * loading exception is stored under ERROR instead, and doGet then refuses every query.
 */
package org.semanticweb.yars2.webapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.QuadStringIndexInterface;
import org.semanticweb.yars2.index.combined.QuadStringIndex;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

/**
 * Loads the local indexes, or initialises the connections to the RMI servers,
 * or reads the list of HTTP servers.
 * 
 * 
 */
public class Listener implements ServletContextListener {
	/**
	 * Key for inverted index
	 */
	public static final String KWINDEX = "kwindex";

	/**
	 * Key for quad index
	 */
	public static final String QUADINDEX = "quadindex";

	/**
	 * Key for RMI client
	 */
	public static final String RMICLIENT = "rmiclient";
	
	/**
	 * Key for list of HTTP servers
	 */
	public static final String HTTPSERVERS = "httpservers";
	
	/**
	 * Key for error in loading
	 */
	public static final String ERROR = "error";

	/**
	 * Only the first non-null parameter takes effect, so with both indexpath and serverpath set,
	 * the server file is ignored.
	 */
	public void contextInitialized(ServletContextEvent e) {
		ServletContext ctx = e.getServletContext();
		String indexpath = ctx.getInitParameter("indexpath");
		String serverpath = ctx.getInitParameter("serverpath");
		String serverslistpath = ctx.getInitParameter("serverslistpath");

		if (indexpath != null) {
			// A path starting with "." is resolved against the web application; if the container
			// cannot map it, getRealPath returns null and the raw string is kept.
			if (indexpath.startsWith(".")) {
				String realpath = ctx.getRealPath(indexpath);
				if (realpath != null) {
					indexpath = realpath;
				}
			}
			// The trailing slash lets file names be appended directly, e.g. "/srv/idx" gives
			// "/srv/idx/lucene/" and "/srv/idx/" + name + ".idx".
			indexpath = indexpath + "/";

			// Slot i of cqi holds the index built from QUAD_INDEX_FILES[i] and checked against
			// QUAD_INDEX_ORDER[i].
			CompleteQuadIndex cqi = new CompleteQuadIndex();
			// try to load the inverted-index and the quad indexes
			try {
				KeywordSearcher kwi = new KeywordSearcher(indexpath+"lucene/");
				for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
					String index = Yars2.QUAD_INDEX_FILES[i];

					NodeBlockInputStream nbis = new NodeBlockInputStream(
							indexpath + index + ".idx");

					// The element order stored in the .idx file must equal the expected order for
					// this slot element by element, otherwise loading stops with an exception
					// before the index is used.
					IndexPatternMatcher.Element[] diskorder = nbis.getOrder();

					if (diskorder == null) {
						throw new RuntimeException(
								"no order defined in index file");
					} else if (diskorder.length != Yars2.QUAD_INDEX_ORDER[i].length) {
						throw new RuntimeException(
								"element order on disk doesn't match up with anticipated order");
					} else {
						for (int j = 0; j < diskorder.length; j++) {
							if (!diskorder[j].equals(Yars2.QUAD_INDEX_ORDER[i][j])) {
								throw new RuntimeException(
										"element order on disk doesn't match up with anticipated order");
							}
						}
					}

					System.out.println("Loading sparse index " + indexpath + index
							+ ".spi");

					// Each quad index pairs the block stream of the .idx file with the sparse
					// index read from the matching .spi file.
					QuadStringIndexInterface qsi = new QuadStringIndex(nbis,
							new FileInputStream(indexpath + index + ".spi"));

					cqi.put(i, qsi);

					System.out.println("...done");
				}
				// Attributes are set only after every index has loaded, so a failure on any file
				// leaves neither KWINDEX nor QUADINDEX set.
				ctx.setAttribute(KWINDEX, kwi);
				ctx.setAttribute(QUADINDEX, cqi);
				System.out.println("Listener segment completed.");
			} catch (Exception ex) {
				System.err.println("Error loading index");
				ex.printStackTrace();
				ctx.setAttribute(ERROR, ex);
			}
			// LOCAL is set to true even when loading failed.
			Yars2.LOCAL = true;
		} else if (serverpath != null) {
			// RMI mode
			// check for relative path
			if (serverpath.startsWith(".")) {
				String realpath = ctx.getRealPath(serverpath);
				if (realpath != null) {
					serverpath = realpath;
				}
			}
			File f = new File(serverpath);
			// A missing file only logs a message and sets neither RMICLIENT nor ERROR, so doGet
			// later fails with "neither local nor rmi nor http".
			if (f.exists()) {
				try {
					Servers s = new Servers(f);
					RMIClientQP rmicqp = new RMIClientQP(s);
					// Server connections are initialised before the client is published, so a
					// failure here publishes ERROR instead of a client.
					rmicqp.initServers();
					ctx.setAttribute(RMICLIENT, rmicqp);
				} catch (Exception ex) {
					System.err.println("Error connecting to servers");
					ex.printStackTrace();
					ctx.setAttribute(ERROR, ex);
				}
			} else {
				System.err.println("Did not find servers.dat file !");
			}
			Yars2.LOCAL = false;
		} else if (serverslistpath != null) {
			// HTTP mode
			// check for relative path
			if (serverslistpath.startsWith(".")) {
				String realpath = ctx.getRealPath(serverslistpath);
				if (realpath != null) {
					serverslistpath = realpath;
				}
			}
			// The sorted set drops duplicate entries, and trimmed blank lines are skipped, so "  a
			// \n\na" yields just {"a"}.
			TreeSet<String> serverlist = new TreeSet<String>();
			try {
				BufferedReader br = new BufferedReader(new FileReader(serverslistpath));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (!line.equals("")) {
							serverlist.add(line);
						}
					}
				} finally {
					// The reader is closed even when readLine throws.
					br.close();
				}
			    ctx.setAttribute(HTTPSERVERS, serverlist);
			} catch (Exception ex) {
				System.err.println("Error opening servers list file");
				ex.printStackTrace();
				ctx.setAttribute(ERROR, ex);
			}
		}
	}

	/**
	 * Nothing loaded at startup is released on shutdown.
	 */
	public void contextDestroyed(ServletContextEvent e) {
	}
}
