/*
 * Stand-in for the stream/feed server the app talks to: a small HTTP/1.0 server that serves the
 * files of one folder, a podcast-style RSS feed of its audio files at /feed.xml and a stream
 * status page at /7.html made from what it has served. For local runs and tests only.
 */
package com.mivorio.dev890831.app1053869.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StandInServer {
	private static final int MAX_LISTENERS = 32;

	private final File dir;
	private final int port;
	private ServerSocket serverSocket;

	private Thread acceptor;
	private int listeners;
	private final Set<String> listenerHosts = new HashSet<String>();
	private String songTitle = "";
	private int bitrate;

	public StandInServer(File dir, int port) {
		this.dir = dir;
		this.port = port;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						// A connection that slipped in while stop() was closing is not served.
						if (serverSocket.isClosed()) {
							socket.close();
							break;
						}
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					}
					catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "StandInServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}

	/** Returns once the server accepts no more connections. */
	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (acceptor != null) {
				acceptor.join();
			}
		}
		catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void handle(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			String host = "localhost:" + getPort();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("host:")) {
					host = line.substring(5).trim();
				}
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
			if (parts.length < 2 || !"GET".equals(parts[0])) {
				respond(out, "405 Method Not Allowed", "text/plain", "GET only\n".getBytes("UTF-8"));
				return;
			}
			String name = parts[1];
			int query = name.indexOf('?');
			if (query >= 0) {
				name = name.substring(0, query);
			}
			name = name.startsWith("/") ? name.substring(1) : name;

			File file = new File(dir, name);
			boolean isFile = name.length() > 0 && !name.contains("/") && !name.contains("\\") && file.isFile();
			// A file of the folder wins over the generated pages, so a test can serve its own.
			if (!isFile && "7.html".equals(name)) {
				respond(out, "200 OK", "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8"));
			}
			else if (!isFile && "feed.xml".equals(name)) {
				respond(out, "200 OK", "application/rss+xml", feed(host).getBytes("UTF-8"));
			}
			else {
				if (!isFile) {
					respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes("UTF-8"));
					return;
				}
				String type = contentType(name);
				if (type.startsWith("audio/")) {
					served(name, file, socket.getInetAddress().getHostAddress());
				}
				byte[] body = new byte[(int) file.length()];
				InputStream in = new FileInputStream(file);
				try {
					int read = 0;
					while (read < body.length) {
						int n = in.read(body, read, body.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
				}
				finally {
					in.close();
				}
				respond(out, "200 OK", type, body);
			}
		}
		catch (IOException e) {
			// the client went away
		}
		finally {
			try {
				socket.close();
			}
			catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.0 " + status + "\r\n"
				+ "Content-Type: " + type + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private synchronized void served(String name, File file, String clientHost) {
		listeners++;
		listenerHosts.add(clientHost);
		songTitle = name.substring(0, name.lastIndexOf('.'));
		bitrate = wavBitrate(file);
	}

	/** currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	synchronized String statusLine() {
		// Current and peak listeners are both the number of audio files served so far, a count
		// that only grows, and status is 1 once any has been served; a real stream server reports
		// the listeners connected now, a number that drops when they disconnect.
		int status = listeners > 0 ? 1 : 0;
		return listeners + "," + status + "," + listeners + "," + MAX_LISTENERS + "," + listenerHosts.size() + ","
				+ bitrate + "," + songTitle;
	}

	/** Kilobits per second from a WAV header's byte rate; 0 for other files. */
	private static int wavBitrate(File file) {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				byte[] header = new byte[32];
				raf.readFully(header);
				if (!"RIFF".equals(new String(header, 0, 4, "ISO-8859-1"))) {
					return 0;
				}
				int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
				return byteRate * 8 / 1000;
			}
			finally {
				raf.close();
			}
		}
		catch (IOException e) {
			return 0;
		}
	}

	private String feed(String host) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		xml.append("<title>Stand-in feed</title>\n<link>http://").append(host).append("/</link>\n");
		xml.append("<description>Audio files of the stand-in server</description>\n<language>en</language>\n");
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				String type = contentType(name);
				if (!type.startsWith("audio/")) {
					continue;
				}
				String title = name.substring(0, name.lastIndexOf('.'));
				xml.append("<item>\n<title>").append(title).append("</title>\n");
				xml.append("<description>").append(title).append(" from the stand-in server</description>\n");
				xml.append("<enclosure url=\"http://").append(host).append('/').append(name)
						.append("\" length=\"").append(new File(dir, name).length())
						.append("\" type=\"").append(type).append("\"/>\n</item>\n");
			}
		}
		xml.append("</channel>\n</rss>\n");
		return xml.toString();
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".wav")) {
			return "audio/wav";
		}
		if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (lower.endsWith(".ogg")) {
			return "audio/ogg";
		}
		if (lower.endsWith(".m4a")) {
			return "audio/mp4";
		}
		if (lower.endsWith(".html") || lower.endsWith(".htm")) {
			return "text/html";
		}
		if (lower.endsWith(".xml")) {
			return "text/xml";
		}
		if (lower.endsWith(".txt")) {
			return "text/plain";
		}
		return "application/octet-stream";
	}
}
