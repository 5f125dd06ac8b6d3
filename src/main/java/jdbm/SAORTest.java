/*
 * Opens a record manager under the relative path test/dir with a one-entry cache and transactions
 * disabled, builds an HTree on it with createInstance, then prints the value looked up for each of
 * five fixed keys.
 */
package jdbm;

import java.io.IOException;
import java.util.Properties;

import jdbm.helper.CacheEvictionException;
import jdbm.htree.HTree;

public class SAORTest {
	public static void main(String args[])  throws CacheEvictionException, IOException
	{
		Properties props = new Properties();
		String RMan = "test/dir";
		props.put("jdbm.cache.size","1");
		props.put("jdbm.disableTransactions","true");
		
		
		// The store is opened relative to the working directory, so output depends on where the
		// program runs.
		RecordManager recman =  RecordManagerFactory.createRecordManager(RMan,props);
		HTree ht = HTree.createInstance(recman);
		
		System.out.println(ht.get("check1"));
		System.out.println(ht.get("check2"));
		System.out.println(ht.get("check3"));
		System.out.println(ht.get("check4"));
		System.out.println(ht.get("check5"));

		
		
		
	}
}
