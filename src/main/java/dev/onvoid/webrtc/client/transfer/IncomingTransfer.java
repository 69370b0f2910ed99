package dev.onvoid.webrtc.client.transfer;

import java.nio.file.Path;

/**
 * A transfer to receive a file.
 */
public interface IncomingTransfer extends Transfer {

	/**
	 * @return the .part sibling of the target file holding the data received so far.
	 */
	Path partialFile();
}
