/*
 * Stand-in for the game's level server, http://levels.example/levels.php and
 * http://levelserver.example/levels.php: a small HTTP server on 127.0.0.1 (port 80 unless told
 * otherwise) that serves /levels.php from a folder of level files. Point both host names at
 * 127.0.0.1 (the tests do it with -Djdk.net.hosts.file).
 *
 * action=list&from=N&to=M   JSON array of {uuid, name, author, version, rating, rating_count,
 *                           downloads}: the levels from index N on, at most M of them (the page
 *                           size LevelListLoader sends), ordered by name, then uuid.
 * action=download&uuid=U    the level file's bytes; counts a download.
 * action=rate&uuid=U&aid=A&rating=R   adds R to the level's rating sum and 1 to its count (aid
 *                           is not checked).
 * action=add                multipart/form-data with parts uuid, name, author and the file part
 *                           level; stores the file as <uuid>.p3dl (or over the file holding that
 *                           uuid). A refused upload answers 400 with header X-result: -1 missing
 *                           part, -2 level file does not parse, -3 uuid part does not match the
 *                           file.
 * Unknown uuid: 404; unknown action or bad parameter: 400.
 *
 * Name, author and uuid come from each file's header (EditorLevel.readSummary); files that do
 * not parse are skipped. Version, rating sum, rating count and downloads are kept by the server
 * in the side file levels.stats in the folder; the version starts at 1 and goes up by one each
 * time an upload replaces a level (the file's header holds a par, not a version).
 */
package levelserver;

import com.fenrelio.prism.editor.EditorLevel;
import com.fenrelio.prism.editor.LevelInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LevelServer {
	private static final String STATS = "levels.stats";
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"");

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** uuid -> "version ratingSum ratingCount downloads" */
	private final Properties stats = new Properties();

	public LevelServer(File folder) throws IOException {
		this(folder, 80);
	}

	/** Binds 127.0.0.1:port (0 picks a free port); start() begins serving. */
	public LevelServer(File folder, int port) throws IOException {
		this.folder = folder;
		File file = new File(folder, STATS);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				stats.load(in);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/levels.php", this::handle);
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String action = String.valueOf(params.get("action"));
			if (action.equals("list")) {
				int from = Math.max(0, Integer.parseInt(params.get("from")));
				int count = Integer.parseInt(params.get("to"));
				send(ex, 200, list(from, count).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
			} else if (action.equals("download")) {
				byte[] data = download(UUID.fromString(params.get("uuid")));
				send(ex, data == null ? 404 : 200, data, "application/octet-stream");
			} else if (action.equals("rate")) {
				boolean found = rate(UUID.fromString(params.get("uuid")), Integer.parseInt(params.get("rating")));
				send(ex, found ? 200 : 404, null, null);
			} else if (action.equals("add")) {
				int result = add(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
				if (result != 0) {
					ex.getResponseHeaders().set("X-result", Integer.toString(result));
				}
				send(ex, result == 0 ? 200 : 400, null, null);
			} else {
				send(ex, 400, null, null);
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			// a missing or malformed parameter (NumberFormatException is an IllegalArgumentException)
			send(ex, 400, null, null);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		if (body == null) {
			body = (status + "\n").getBytes(StandardCharsets.US_ASCII);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The parsable level files in the folder by uuid; for a uuid held twice, the first file by name. */
	private Map<UUID, LevelInfo> levels() {
		Map<UUID, LevelInfo> levels = new TreeMap<>();
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			return levels;
		}
		Arrays.sort(files);
		for (File f : files) {
			try (InputStream in = new FileInputStream(f)) {
				LevelInfo info = EditorLevel.readSummary(f, in);
				levels.putIfAbsent(info.levelId, info);
			} catch (IOException e) {
				// not a level file
			}
		}
		return levels;
	}

	private int[] stats(UUID uuid) {
		String[] fields = stats.getProperty(uuid.toString(), "1 0 0 0").split(" ");
		int[] values = new int[4];
		for (int i = 0; i < 4; i++) {
			values[i] = Integer.parseInt(fields[i]);
		}
		return values;
	}

	private void putStats(UUID uuid, int[] values) throws IOException {
		stats.setProperty(uuid.toString(), values[0] + " " + values[1] + " " + values[2] + " " + values[3]);
		try (OutputStream out = new FileOutputStream(new File(folder, STATS))) {
			stats.store(out, "uuid = version ratingSum ratingCount downloads");
		}
	}

	private synchronized String list(int from, int count) {
		List<LevelInfo> all = new ArrayList<>(levels().values());
		all.sort(Comparator.comparing((LevelInfo l) -> l.title, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(l -> l.levelId));
		JSONArray array = new JSONArray();
		try {
			for (int i = from; i < all.size() && i - from < count; i++) {
				LevelInfo l = all.get(i);
				int[] values = stats(l.levelId);
				array.put(new JSONObject().put("uuid", l.levelId.toString()).put("name", l.title)
					.put("author", l.author).put("version", values[0]).put("rating", values[1])
					.put("rating_count", values[2]).put("downloads", values[3]));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array.toString();
	}

	private synchronized byte[] download(UUID uuid) throws IOException {
		LevelInfo l = levels().get(uuid);
		if (l == null) {
			return null;
		}
		byte[] data = Files.readAllBytes(((File) l.source).toPath());
		int[] values = stats(uuid);
		values[3]++;
		putStats(uuid, values);
		return data;
	}

	private synchronized boolean rate(UUID uuid, int rating) throws IOException {
		if (!levels().containsKey(uuid)) {
			return false;
		}
		int[] values = stats(uuid);
		values[1] += rating;
		values[2]++;
		putStats(uuid, values);
		return true;
	}

	/** Returns 0 when stored, else the negative X-result code. */
	private synchronized int add(String contentType, byte[] body) throws IOException {
		Map<String, byte[]> parts = parts(contentType, body);
		if (!parts.keySet().containsAll(Arrays.asList("uuid", "name", "author", "level"))) {
			return -1;
		}
		UUID uuid;
		try {
			uuid = EditorLevel.read(new ByteArrayInputStream(parts.get("level"))).getLevelId();
		} catch (Exception e) {
			return -2;
		}
		if (!uuid.toString().equalsIgnoreCase(new String(parts.get("uuid"), StandardCharsets.UTF_8).trim())) {
			return -3;
		}
		LevelInfo old = levels().get(uuid);
		File file = old != null ? (File) old.source : new File(folder, uuid + ".p3dl");
		Files.write(file.toPath(), parts.get("level"));
		if (old != null) {
			int[] values = stats(uuid);
			values[0]++;
			putStats(uuid, values);
		}
		return 0;
	}

	/** The parts of a multipart/form-data body by name; empty when it is not one. */
	private static Map<String, byte[]> parts(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!b.find()) {
			return parts;
		}
		// ISO-8859-1 maps each byte to one char and back, so indexes are byte offsets
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + b.group(1);
		int pos = text.indexOf(delimiter);
		while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
			int headersEnd = text.indexOf("\r\n\r\n", pos);
			int end = text.indexOf("\r\n" + delimiter, headersEnd + 4);
			if (headersEnd < 0 || end < 0) {
				break;
			}
			Matcher name = PART_NAME.matcher(text.substring(pos, headersEnd));
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
			}
			pos = end + 2;
		}
		return parts;
	}

	/** Starts the server by hand: java levelserver.LevelServer folder [port] */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: LevelServer <levels-folder> [port]");
			System.exit(2);
		}
		File folder = new File(args[0]);
		folder.mkdirs();
		LevelServer server = new LevelServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 80);
		server.start();
		System.out.println("Level server on http://127.0.0.1:" + server.getPort() + "/levels.php serving " + folder.getAbsolutePath());
	}
}
