package org.semanticweb.yars2.query.iter.distrib;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;

/**
 * Sends one query to every peer query service and returns the union of their answers, rows laid
 * out by vars. Each peer is asked for N-Quads; a peer that fails adds no rows.
 */
public class DistributedQueryIterator extends BlockingQueueIterator {
	private NodeArrayBlockingQueue _q;
	private int _running;
	
	public DistributedQueryIterator(TreeSet<String> servers, String query, Variable[] vars) {
		this(new NodeArrayBlockingQueue(2000), servers, query, vars);
	}
	
	private DistributedQueryIterator(NodeArrayBlockingQueue q, TreeSet<String> servers, String query, Variable[] vars) {
		super(q, vars, 120000);
		_q = q;
		_running = servers.size();
		if (_running == 0)
			_q.add(NodeArrayBlockingQueue.POISON_TOKEN);
		for (String server : servers)
			new PeerThread(server, query).start();
	}
	
	/**
	 * The last peer to finish ends the stream.
	 */
	private synchronized boolean last() {
		return --_running == 0;
	}
	
	private class PeerThread extends Thread {
		private String _server;
		private String _query;
		
		PeerThread(String server, String query) {
			_server = server;
			_query = query;
		}
		
		public void run() {
			try {
				URL url = new URL(_server + (_server.contains("?") ? "&" : "?") + "query=" + URLEncoder.encode(_query, "UTF-8") + "&accept=" + URLEncoder.encode("application/rdf+nq", "UTF-8"));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				int code = con.getResponseCode();
				// 204 is the empty answer
				if (code == HttpURLConnection.HTTP_OK) {
					NxParser nxp = new NxParser(con.getInputStream(), false);
					while (nxp.hasNext())
						_q.put(nxp.next());
				} else if (code != HttpURLConnection.HTTP_NO_CONTENT)
					System.err.println("Peer " + _server + " answered " + code + " " + con.getResponseMessage());
				con.disconnect();
			} catch (Exception e) {
				System.err.println("Peer " + _server + " failed: " + e);
			}
			try {
				if (last())
					_q.put(NodeArrayBlockingQueue.POISON_TOKEN);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
