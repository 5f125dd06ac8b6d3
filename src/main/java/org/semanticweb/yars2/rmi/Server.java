package org.semanticweb.yars2.rmi;

/**
 * One server of a servers file: a host name and the port of its RMI registry.
 */
public class Server {
	private String _host;
	private int _port;

	public Server(String host, int port) {
		_host = host;
		_port = port;
	}

	/**
	 * Parses host[:port]; without a port, the port is -1.
	 */
	public Server(String url) {
		this(url.split(":")[0], url.contains(":") ? Integer.parseInt(url.split(":")[1]) : -1);
	}

	public String getServerUrl() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Server))
			return false;
		Server s = (Server) o;
		return _host.equals(s._host) && _port == s._port;
	}

	public String toString() {
		return _host + ":" + _port;
	}
}
