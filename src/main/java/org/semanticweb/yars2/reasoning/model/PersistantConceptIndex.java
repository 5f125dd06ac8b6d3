package org.semanticweb.yars2.reasoning.model;

import java.io.IOException;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.reasoning.model.concepts.Class;
import org.semanticweb.yars2.reasoning.model.concepts.Individual;
import org.semanticweb.yars2.reasoning.model.concepts.Property;

/**
 * A concept index kept in its serialised file: unload() frees the heap, and the next lookup
 * reads the file again.
 */
public class PersistantConceptIndex {
	private String _file;
	private ConceptIndex _ci;
	
	public PersistantConceptIndex(String file) throws IOException, ClassNotFoundException{
		this(file, ConceptIndex.deserialise(file));
	}
	
	/**
	 * @param loaded the index already serialised to file
	 */
	public PersistantConceptIndex(String file, ConceptIndex loaded){
		_file = file;
		_ci = loaded;
	}
	
	public void unload(){
		_ci = null;
	}
	
	private ConceptIndex load(){
		if(_ci == null){
			try{
				_ci = ConceptIndex.deserialise(_file);
			}catch(Exception e){
				throw new RuntimeException("cannot reload concept index "+_file, e);
			}
		}
		return _ci;
	}
	
	public Class getClass(Node n){
		return load().getClass(n);
	}
	
	public Property getProperty(Node n){
		return load().getProperty(n);
	}
	
	public Collection<Node> getIndividualKeys(){
		return load().getIndividualKeys();
	}
	
	public Individual getIndividual(Node n){
		return load().getIndividual(n);
	}
}
