/*
 * Sets up one empty Vector per row of the matrix.
 */
package org.semanticweb.jars2.reconrank.runtime;

import java.util.Vector;

public class ConnectivityMatrix extends FlatMatrix
{
	public ConnectivityMatrix(int Size)
	{

		// A Size of zero leaves an empty array with no rows; a negative Size throws.
		CMat = new Vector[Size];
		
		for (int i = 0 ; i < Size ; i++)
		{
			CMat[i] = new Vector() ;
		}
	}	
 
  
}
