package org.semanticweb.yars2.reasoning.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.reasoning.model.concepts.Class;
import org.semanticweb.yars2.reasoning.model.concepts.Individual;
import org.semanticweb.yars2.reasoning.model.concepts.Property;

/**
 * The T-Box as the reasoners read it: classes, properties and oneOf individuals by URI, each
 * carrying its rule data. Built by ConceptIndexFactory.
 */
public class ConceptIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	HashMap<Node,Class> _classes = new HashMap<Node,Class>();
	HashMap<Node,Property> _properties = new HashMap<Node,Property>();
	HashMap<Node,Individual> _individuals = new HashMap<Node,Individual>();
	
	/**
	 * @return the class, or null if the T-Box says nothing about it
	 */
	public Class getClass(Node n){
		return _classes.get(n);
	}
	
	public Property getProperty(Node n){
		return _properties.get(n);
	}
	
	/**
	 * @return the oneOf individuals, or null if there are none
	 */
	public Collection<Node> getIndividualKeys(){
		if(_individuals.isEmpty())
			return null;
		return _individuals.keySet();
	}
	
	public Individual getIndividual(Node n){
		return _individuals.get(n);
	}
	
	public static void serialise(ConceptIndex ci, String file) throws IOException{
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		oos.writeObject(ci);
		oos.close();
	}
	
	public static ConceptIndex deserialise(String file) throws IOException, ClassNotFoundException{
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try{
			return (ConceptIndex)ois.readObject();
		}finally{
			ois.close();
		}
	}
}
