/*
 * Reads a list of hosts with optional ports from a text file, or copies a given list, and keeps
 * them in order so that a server's position serves as its id. Keys are spread over the servers by
 * hash. One entry can be marked as the local server through setThisServer, which thisServer and
 * thisServerId then report. Only the lookups by address and key are synchronized.
 */
package org.semanticweb.yars2.rmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;

/**
 * Class to maintain a list of available servers.
 */
public class Servers{
	private ArrayList<Server> _list=new ArrayList<Server>();
	private Server _thisServer=null;
	private int _thisServerId=-1;
	
	
	public Servers(File servers) throws Exception{
		this(servers,true);
	}
	
	public Servers(File servers, boolean qp) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(servers));
		try {
			String line;
			while((line = br.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("%"))
					continue;
				int port = -1;
				String hostname = null;
				// An entry host:port keeps its port, so node1:4000 gives 4000. A bare host gets
				// 3099 when qp is true and 2099 otherwise. A non-numeric port throws
				// NumberFormatException, after finally has closed the reader.
				if (line.contains(":")) {
					String[] sp = line.split(":");
					hostname = sp[0];
					port = Integer.parseInt(sp[1]);
				} else
					hostname = line;
				// default registry ports: query processing or index building
				if (port != -1)
					_list.add(new Server(hostname, port));
				else if (qp)
					_list.add(new Server(hostname, 3099));
				else 
					_list.add(new Server(hostname, 2099));
			}
		} finally {
			br.close();
		}
	}
	
	public Servers(ArrayList<Server> list){
		// Copies the given list, so later changes to that list do not alter this one.
		this._list=new ArrayList<Server>();
		this._list.addAll(list);
		System.out.println(this._list);

	}	
	
	/**
	 * Get server id for given address
	 * 
	 * @param serverURL
	 * @return
	 */
	public synchronized int getServerId(String serverURL){
		return _list.indexOf(new Server(serverURL));
	}
	
	/**
	 * Get server id for given address
	 * 
	 * @param serverURL
	 * @return
	 */
	public synchronized int getServerId(String serverURL, int port){
		return _list.indexOf(new Server(serverURL, port));
	}
	
	/**
	 * Get server number for given key
	 * 
	 * @param key
	 * @return
	 */
	public synchronized int getServerNo(Node key){
		// The remainder is taken before abs, so the result stays below the server count: hash -7
		// with 3 servers gives -7 % 3 = -1, then 1. An empty list throws ArithmeticException.
		return Math.abs(key.hashCode()%_list.size());
	}
	
	public void setThisServer(String server) {
		// The id is -1 when no listed server equals the given one, yet _thisServer is set
		// regardless.
		_thisServerId = getServerId(server);
		_thisServer = new Server(server);
	}
	
	public void setThisServer(String server,int port) {
		_thisServerId = getServerId(server,port);
		_thisServer = new Server(server,port);
	}
	
	public void setThisServer(int serverNo) {
		System.out.println("serverno"+serverNo);
		System.out.flush();
		_thisServerId = serverNo;
		_thisServer = _list.get(serverNo);
	}
	
	
	public Server thisServer(){
		return _thisServer;
	}
	
	public int thisServerId() {
		return _thisServerId;
	}
	
	public ArrayList<Server> getServerList() {
		// Returns the internal list itself, so changes made by the caller change this object.
		return _list;
	}
	
	public Server getServer(int n){
		return _list.get(n);
	}
	
	public int getServerCount(){
		return _list.size();
	}

	
	public String toString(){
		if(_thisServer!=null)
			return _list.toString()+" this: "+_thisServer;
		else return _list.toString();
	}

}
