package com.fenrania.allinoneradio;

/**
 * 
 *	Interface to listen Metadata from streaming.
 */
public interface MetadataListener {
	
	/**
	 * Called on the reader's thread with one raw metadata block.
	 */
	public void onMetadata(final String Metadata);
	
}
