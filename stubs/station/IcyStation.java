/*
 * Stand-in for the radio stations: a small ICY (Shoutcast-style) stream server on this machine.
 * The JVM's http.proxyHost and http.proxyPort point RadioScreen's station URLs at it, so the fixed
 * station addresses are never called: requests come as to an HTTP proxy, with the absolute URL in
 * the request line. Each station it knows gets 200, an icy-metaint header, and audio bytes
 * at 256 kbit/s with a metadata block every METAINT bytes, carrying that station's titles in turn,
 * until the station is closed: then each stream ends after its next metadata block.
 *
 * Run alone: java -cp target/classes station.IcyStation PORT 'HOST:PORT=Artist - Song' ...
 */
package station;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcyStation implements Closeable {

	public static final int METAINT = 16000;
	private static final int CHUNKS = 4;
	private static final int CHUNK_MILLIS = 125;

	private final Map<String, List<String>> titles = new HashMap<>();
	private final ServerSocket server;

	/**
	 * Listens on the loopback port (0 for a free one); each title is "HOST:PORT=Artist - Song",
	 * the station as its URL names it.
	 */
	public IcyStation(int port, String... stationTitles) throws IOException {
		for (String entry : stationTitles) {
			int split = entry.indexOf('=');
			titles.computeIfAbsent(entry.substring(0, split), k -> new ArrayList<>()).add(entry.substring(split + 1));
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					daemon(() -> serve(client));
				}
			} catch (IOException closed) {
				// the station was closed
			}
		});
	}

	/** Points this JVM's HTTP requests at this station. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getLocalPort()));
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private static void daemon(Runnable body) {
		Thread thread = new Thread(body, "icy-station");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			// Headers are skipped, Icy-MetaData included: metadata blocks are always sent, while
			// SHOUTcast servers send them only to clients asking with Icy-MetaData: 1.
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				// headers are not needed
			}
			// "GET http://203.0.113.1:8042/ HTTP/1.1" names the station 203.0.113.1:8042.
			String[] parts = request == null ? new String[0] : request.split(" ");
			List<String> station = parts.length < 2 ? null : titles.get(parts[1].replaceFirst("^http://", "").replaceFirst("/.*$", ""));
			OutputStream out = socket.getOutputStream();
			if (station == null) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			// Answers with an HTTP/1.0 status line where a SHOUTcast v1 server answers ICY 200 OK.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// The audio is zero bytes, not MPEG frames, despite the audio/mpeg type.
			byte[] audio = new byte[METAINT / CHUNKS];
			for (int block = 0; !server.isClosed(); block++) {
				for (int chunk = 0; chunk < CHUNKS; chunk++) {
					out.write(audio);
					out.flush();
					Thread.sleep(CHUNK_MILLIS);
				}
				out.write(metadata(station.get(block % station.size())));
			}
		} catch (IOException | InterruptedException listenerLeft) {
			// the listener closed the stream
		}
	}

	/** One length byte in 16-byte units, then the text padded with zeros to that length. */
	private static byte[] metadata(String title) {
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	public static void main(String[] args) throws Exception {
		IcyStation station = new IcyStation(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("ICY station stand-in on 127.0.0.1:" + station.server.getLocalPort());
		Thread.currentThread().join();
	}
}
