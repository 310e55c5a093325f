/*
 * Callback that receives a status string.
 */
package unnamed;

public interface StatusListener { 
	
	void onStatus(String status);
}
