/*
 * RadioServer: a small stand-in for the internet radio and podcast server that the app's remote
 * tracks point at (http://localhost:8000/...). It is not the real service, only a local
 * replacement for manual runs and tests. It serves
 *   /7.html  the SHOUTcast status page, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 *            uniquelisteners,bitrate,songtitle", counted from the connected stream listeners
 *   /stream  a live stream: the folder's live.mp3 sent again and again without end, at the
 *            stream's bit rate, with the icy-* headers of a SHOUTcast server (and a metadata
 *            block every icy-metaint bytes for a client that sends "Icy-MetaData: 1")
 *   /<path>  any other file of the folder: the remote files, podcast.xml (RSS), playlist.m3u
 *
 * Run: java stubs/RadioServer.java [port] [folder]    (defaults 8000 and stubs/radio; localhost only)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class RadioServer
{
	static final String LIVE_FILE = "live.mp3";
	/**
	 * The stub always sends this one fixed title, both on the status page and in every metadata
	 * block. A SHOUTcast server instead passes on the title its source sends for the current song.
	 */
	static final String SONG_TITLE = "Stub radio - live.mp3";
	static final int BITRATE = 32; // kbit/s of live.mp3
	static final int MAX_LISTENERS = 32;
	static final int META_INTERVAL = 8192;

	static Path folder;
	static int port;
	// connected stream listeners by address, and the most there ever were at once
	static final Map<InetAddress, Integer> listeners = new HashMap<>();
	static int current, peak;

	public static void main(String[] args) throws IOException
	{
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		folder = Paths.get(args.length > 1 ? args[1] : "stubs/radio").toAbsolutePath().normalize();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("RadioServer: http://localhost:" + port + "/ serving " + folder);
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> handle(socket)).start();
		}
	}

	static void handle(Socket socket)
	{
		try (Socket s = socket; OutputStream out = new BufferedOutputStream(s.getOutputStream()))
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			boolean metadata = false;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
			{
				metadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
			}
			if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD")))
			{
				head(out, "400 Bad Request", "text/plain", 0);
				return;
			}
			boolean body = request[0].equals("GET");
			String path = URLDecoder.decode(request[1].replaceFirst("[?#].*", ""), "UTF-8");
			if (path.equals("/7.html"))
			{
				byte[] page = status().getBytes(StandardCharsets.ISO_8859_1);
				head(out, "200 OK", "text/html", page.length);
				if (body) out.write(page);
			}
			else if (path.equals("/stream"))
			{
				stream(s, out, body, metadata);
			}
			else
			{
				Path file = folder.resolve(path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file))
				{
					head(out, "404 Not Found", "text/plain", 0);
					return;
				}
				head(out, "200 OK", type(file.toString()), Files.size(file));
				if (body) Files.copy(file, out);
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	static synchronized String status()
	{
		int stream = Files.isRegularFile(folder.resolve(LIVE_FILE)) ? 1 : 0;
		return "<html><body>" + current + "," + stream + "," + peak + "," + MAX_LISTENERS + ","
			+ listeners.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
	}

	static synchronized boolean join(InetAddress address)
	{
		if (current >= MAX_LISTENERS) return false;
		listeners.merge(address, 1, Integer::sum);
		peak = Math.max(peak, ++current);
		return true;
	}

	static synchronized void leave(InetAddress address)
	{
		current--;
		listeners.computeIfPresent(address, (a, n) -> n == 1 ? null : n - 1);
	}

	static void stream(Socket socket, OutputStream out, boolean body, boolean metadata) throws IOException
	{
		Path file = folder.resolve(LIVE_FILE);
		if (!Files.isRegularFile(file))
		{
			head(out, "404 Not Found", "text/plain", 0);
			return;
		}
		InetAddress address = socket.getInetAddress();
		if (!join(address))
		{
			head(out, "503 Server Full", "text/plain", 0);
			return;
		}
		try
		{
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-notice1: Stub radio of this project\r\n"
				+ "icy-name: Stub radio\r\nicy-genre: Placeholder\r\nicy-url: http://localhost:" + port + "/\r\n"
				+ "icy-pub: 0\r\nicy-br: " + BITRATE + "\r\n" + (metadata ? "icy-metaint: " + META_INTERVAL + "\r\n" : "")
				+ "Cache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (!body) return;
			byte[] data = Files.readAllBytes(file);
			byte[] title = ("StreamTitle='" + SONG_TITLE + "';").getBytes(StandardCharsets.UTF_8);
			byte[] meta = new byte[1 + (title.length + 15) / 16 * 16]; // length byte in 16-byte units, zero padded
			meta[0] = (byte) ((meta.length - 1) / 16);
			System.arraycopy(title, 0, meta, 1, title.length);
			int position = 0, untilMeta = META_INTERVAL;
			while (true)
			{
				// a quarter second of audio at the stream's bit rate
				for (int left = BITRATE * 1000 / 8 / 4; left > 0; )
				{
					int n = Math.min(left, data.length - position);
					if (metadata) n = Math.min(n, untilMeta);
					out.write(data, position, n);
					position = (position + n) % data.length;
					left -= n;
					if (metadata && (untilMeta -= n) == 0)
					{
						out.write(meta);
						untilMeta = META_INTERVAL;
					}
				}
				out.flush();
				Thread.sleep(250);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			leave(address);
		}
	}

	static void head(OutputStream out, String status, String type, long length) throws IOException
	{
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static String type(String name)
	{
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".ogg") ? "audio/ogg"
			: n.endsWith(".m3u") ? "audio/x-mpegurl" : n.endsWith(".pls") ? "audio/x-scpls"
			: n.endsWith(".xml") ? "application/rss+xml" : n.endsWith(".html") ? "text/html" : "application/octet-stream";
	}
}
