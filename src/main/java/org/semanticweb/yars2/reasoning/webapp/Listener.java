/*
 * Loads the concept index once when the web application starts and publishes it, or the load
 * failure, as servlet-context attributes that the servlet reads on each request.
 */
package org.semanticweb.yars2.reasoning.webapp;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.semanticweb.yars2.reasoning.model.ConceptIndex;

public class Listener implements ServletContextListener {
	
	public static final String CONCEPTINDEX = "conceptindex";
	public static final String ERROR = "error";
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		String conceptIndex = ctx.getInitParameter(CONCEPTINDEX);
		ConceptIndex ci = null;
		try {
			ci = ConceptIndex.deserialise(conceptIndex);
		} catch (Exception e) {
			System.err.println("Error loading index");
			e.printStackTrace();
			// The servlet checks this attribute first, so a failed load makes every request fail;
			// the index attribute is still set, to null.
			ctx.setAttribute(ERROR, e);
		}
		ctx.setAttribute(CONCEPTINDEX, ci);
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
	}
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		
	}
}
