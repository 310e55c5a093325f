/*
 * Holds one dial key's entered character, optional letter caption and its tone code.
 */
package unnamed;

final class DialKey {

	public final char digit;
	public final String letters;
	public final int toneCode;
	
	DialKey(char digit, String letters, int toneCode) {
		this.digit = digit;
		this.letters = letters;
		this.toneCode = toneCode;
 
	}
	
}
