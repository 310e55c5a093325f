/*
 * Audio formats that a Codec can be tagged with.
 */
package unnamed;

public enum CodecFormat {
	ULAW,
	ALAW,
	SPEEX,
	iLBC,
	OPUS;
}
