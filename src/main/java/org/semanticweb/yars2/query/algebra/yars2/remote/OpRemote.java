package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.Operator;

/**
 * This operator of the query plan is executed on a server other than the local
 * server.
 */
public class OpRemote extends RemoteOperator {

	/* The server on which this operator must be executed on */
	int _server;
	
	/*hashed by node */
	Node _hashedBy=null;
	
	public OpRemote(Operator op, int server,Node hash) {
		// Delegates so the sub-operator and server are set first; the hash node is then added on
		// top.
		this(op, server);
		_hashedBy=hash;
	}

	public OpRemote(Operator op, int server) {
		super(op);
		_server = server;
	}

	public void setHashedBy(Node n){
		_hashedBy=n;
	}
	
	public Node getHashedBy(){
		return _hashedBy;
	}
	
	/**
	 * Gets the server on which this operator must be executed on.
	 * 
	 * @return integer indicating server
	 */
	public int getServer() {
		return _server;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The hash node is printed only when set, but the server number always is.
		if(_hashedBy==null)
			buf.append("REMOTE( " + _op + " , " + _server + " )");
		else
			buf.append("REMOTE( " + _op + " , " + _server + " , " +_hashedBy.toN3()+" )");
		return buf.toString();
	}
}
