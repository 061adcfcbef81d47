package com.fenrania.allinoneradio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * Metadata Reader from Streaming Link!
 */
public class ReadMetadata {
	private String url;
	private byte[] buffer = new byte[5000];
	private int metaint;
	private Thread th;
	private MetadataListener listener = null;
	private volatile boolean isRunning = false;

	public ReadMetadata(String url) {
		this.url = url;
	}

	/**
	 * Set Metadata listener.
	 */
	public void setMetadataListener(MetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Start fetching metadata from stream.
	 */
	public void start() {
		this.isRunning = true;
		th = new Thread(readStream);
		th.start();
	}

	/**
	 * Stop fetching metadata from streaming url.
	 */
	public void stop() {
		// The reader thread sees this only between reads; a blocked read finishes first.
		this.isRunning = false;
	}

	private Runnable readStream = new Runnable() {
		public void run() {

			URLConnection urlConnection;
			try {
				urlConnection = new URL(url).openConnection();
				urlConnection.setRequestProperty("Icy-Metadata", "1");
				urlConnection.connect();
				InputStream inputstream = urlConnection.getInputStream();

				// Without this header parseInt throws, the stream is closed and the thread ends.
				try {
					metaint = Integer.parseInt(urlConnection.getHeaderField("icy-metaint"));
				} catch (NumberFormatException e) {
					inputstream.close();
					throw e;
				}

				while (isRunning) {

					int toMeta = metaint;

					try {
						if (metaint > 0) {
							while (isRunning) {
								switch (toMeta) {
								case 0:
									toMeta = metaint;
									// The length byte counts 16-byte units: 2 means 32 bytes, and
									// 255 gives 4080, which fits the 5000-byte buffer. A -1 at end
									// of stream gives -16 and skips the block; the read below ends it.
									int len = inputstream.read() * 16;
									int p = 0;

									if (len > 0) {

										while (len > p && isRunning) {

											int read = inputstream.read(buffer, p, len - p);
											if (read < 0) {
												throw new EOFException();
											}
											p += read;
										}

										if (listener != null) {
											listener.onMetadata(new String(buffer, 0, len));
										}
									}
									// falls through to read the next audio block
								default:
									// Audio bytes are read into the buffer and dropped. With
									// metaint 16000 the countdown reads at most 5000, 5000, 5000,
									// 1000, then reaches the metadata.
									p = inputstream.read(buffer, 0, (toMeta >= buffer.length) ? buffer.length : toMeta);
									if (p < 0) {
										throw new EOFException();
									}
									toMeta -= p;
								}
							}
						}
					} catch (IOException e) {
						// An ended or broken stream can't be read again, so reading ends.
						e.printStackTrace();
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				inputstream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
}
