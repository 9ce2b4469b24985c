/*
 * Stand-in for the ECG web service the app talks to (ServerApi: user.asp, test.asp and the data
 * files under the same base URL), which cannot be had here. A plain JDK HTTP server on loopback.
 *
 * It answers only the calls the app makes: user.asp fnc=register, registerpatient, login;
 * test.asp fnc=downloadlist, download, upload (multipart POST); and a GET of a stored data file.
 * It keeps everything as plain files in its folder, one .properties file per item whose keys are
 * the element names of the replies:
 *   users/U1.properties  patients/P1.properties  records/R1.properties  files/R1.ecg
 * A record's diagnosis (status, report, datereport) is whatever its record file says; this server
 * writes none. A parent registration that carries a product code is refused with code 1: that
 * device-ownership check belongs to the maker's service and cannot be made here.
 *
 * Run on its own:  java stubs/server/EcgStandInServer.java <port> <folder>
 * and start the app with -Decg.server=127.0.0.1:<port>/
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcgStandInServer {
	/** Patient keys as the register calls send them, and as login replies name them. */
	private static final String[][] PATIENT_KEYS = { { "user_name", "name" }, { "gender", "gender" },
			{ "birthday", "birthday" }, { "height", "height" }, { "weight", "weight" },
			{ "race", "catelog" }, { "memo", "history" }, { "cell_phone", "mob" },
			{ "email", "mail" }, { "fixed_phone", "tel" }, { "Identify", "UID" } };
	/** Upload parts and the record keys they are kept under. */
	private static final String[][] UPLOAD_KEYS = { { "p_id", "pid" }, { "ecg_date", "datestart" },
			{ "total_time", "time" }, { "TID", "TID" }, { "memo", "memo" }, { "avg_hr", "HRAvg" },
			{ "low_hr", "HRMin" }, { "low_hr_date", "dateHRMin" }, { "high_hr", "HRMax" },
			{ "high_hr_date", "dateHRMax" }, { "blood_pressure_systolic", "blood_pressure_systolic" },
			{ "blood_pressure_diastolic", "blood_pressure_diastolic" },
			{ "blood_gloucose", "blood_gloucose" }, { "lead_type", "lead_type" } };
	private static final String[] RECORD_KEYS = { "pid", "datestart", "time", "priority", "status",
			"TID", "memo", "report", "datereport", "HRAvg", "HRMin", "dateHRMin", "HRMax",
			"dateHRMax", "file", "blood_pressure_systolic", "blood_pressure_diastolic",
			"blood_gloucose", "lead_type" };

	private final HttpServer server;
	private final File folder;

	private EcgStandInServer(HttpServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static EcgStandInServer start(int port, File folder) throws IOException {
		HttpServer http = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		EcgStandInServer standIn = new EcgStandInServer(http, folder);
		http.createContext("/", standIn::handle);
		http.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		EcgStandInServer standIn = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ECG stand-in server on http://127.0.0.1:" + standIn.getPort() + "/ (folder "
				+ args[1] + "); run the app with -Decg.server=127.0.0.1:" + standIn.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/user.asp") || path.equals("/test.asp")) {
				reply(exchange, call(params(exchange)));
			} else {
				sendFile(exchange, path.substring(1));
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String call(Map<String, String> p) throws IOException {
		String fnc = p.get("fnc");
		if ("register".equals(fnc))
			return register(p);
		if ("registerpatient".equals(fnc))
			return registerPatient(p);
		if ("login".equals(fnc))
			return login(p);
		if ("downloadlist".equals(fnc))
			return downloadList(p);
		if ("download".equals(fnc))
			return download(p);
		if ("upload".equals(fnc))
			return upload(p);
		return error("unknown function");
	}

	private String register(Map<String, String> p) throws IOException {
		if (!isEmpty(p.get("product_code")))
			return error("The product code cannot be checked by this stand-in server");
		String userId = newId("users", "U");
		Properties user = new Properties();
		user.setProperty("user_name", value(p, "user_name"));
		user.setProperty("pwd", value(p, "pwd"));
		user.setProperty("mob", value(p, "cell_phone"));
		user.setProperty("mail", value(p, "email"));
		save("users", userId, user);
		return ok() + el("user_id", userId) + el("p_id", savePatient(userId, p));
	}

	private String registerPatient(Map<String, String> p) throws IOException {
		String userId = p.get("user_id");
		if (load("users", userId) == null)
			return error("unknown user");
		return ok() + el("user_id", userId) + el("p_id", savePatient(userId, p));
	}

	private String savePatient(String userId, Map<String, String> p) throws IOException {
		String pid = newId("patients", "P");
		Properties patient = new Properties();
		patient.setProperty("user_id", userId);
		for (String[] key : PATIENT_KEYS)
			patient.setProperty(key[1], value(p, key[0]));
		save("patients", pid, patient);
		return pid;
	}

	private String login(Map<String, String> p) throws IOException {
		String name = value(p, "user_name");
		for (String userId : ids("users")) {
			Properties user = load("users", userId);
			if ((name.equals(user.getProperty("user_name")) || name.equals(user.getProperty("mob")))
					&& value(p, "pwd").equals(user.getProperty("pwd"))) {
				StringBuilder xml = new StringBuilder(ok()).append(el("user_id", userId));
				xml.append(held(user, "user_name", "name")).append(held(user, "mail", "mail"))
						.append(held(user, "mob", "mob"))
						.append(held(user, "product_code", "product_code"));
				xml.append("<patient>");
				for (String pid : ids("patients")) {
					Properties patient = load("patients", pid);
					if (!userId.equals(patient.getProperty("user_id")))
						continue;
					xml.append("<info>").append(el("pid", pid));
					for (String[] key : PATIENT_KEYS)
						xml.append(held(patient, key[1], key[1]));
					xml.append("</info>");
				}
				return xml.append("</patient>").toString();
			}
		}
		return error("wrong user name or password");
	}

	private String downloadList(Map<String, String> p) throws IOException {
		String userId = p.get("user_id");
		if (load("users", userId) == null)
			return "<test>" + error("unknown user") + "</test>";
		StringBuilder xml = new StringBuilder("<test>").append(ok());
		for (String id : ids("records")) {
			Properties record = load("records", id);
			if (!userId.equals(record.getProperty("user_id")))
				continue;
			xml.append("<record>").append(el("id", id)).append(held(record, "pid", "pid"))
					.append(held(record, "datestart", "datestart"));
			// the list reads time as a whole number
			if (!isEmpty(record.getProperty("time")))
				xml.append(el("time", String.valueOf(Math.round(Float.parseFloat(record.getProperty("time"))))));
			xml.append(held(record, "priority", "priority")).append(held(record, "status", "status"))
					.append("</record>");
		}
		return xml.append("</test>").toString();
	}

	private String download(Map<String, String> p) throws IOException {
		String id = p.get("record_id");
		Properties record = load("records", id);
		if (record == null || !record.getProperty("user_id", "").equals(p.get("user_id")))
			return "<test>" + error("unknown record") + "</test>";
		StringBuilder xml = new StringBuilder("<test>").append(ok()).append(el("id", id));
		for (String key : RECORD_KEYS)
			xml.append(held(record, key, key));
		return xml.append("</test>").toString();
	}

	private String upload(Map<String, String> p) throws IOException {
		Properties patient = load("patients", p.get("p_id"));
		if (load("users", p.get("user_id")) == null || patient == null
				|| !p.get("user_id").equals(patient.getProperty("user_id")))
			return error("unknown user or patient");
		String id = newId("records", "R");
		File data = new File(folder, "files/" + id + ".ecg");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), p.get("data_file").getBytes(StandardCharsets.ISO_8859_1));
		Properties record = new Properties();
		record.setProperty("user_id", p.get("user_id"));
		for (String[] key : UPLOAD_KEYS)
			if (p.containsKey(key[0]))
				record.setProperty(key[1], p.get(key[0]));
		record.setProperty("file", "files/" + id + ".ecg");
		save("records", id, record);
		return ok() + el("record_id", id);
	}

	// ---- storage ----

	private String[] ids(String kind) {
		String[] names = new File(folder, kind).list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].replace(".properties", "");
		return names;
	}

	private String newId(String kind, String prefix) {
		int n = ids(kind).length + 1;
		while (new File(folder, kind + "/" + prefix + n + ".properties").exists())
			n++;
		return prefix + n;
	}

	private Properties load(String kind, String id) throws IOException {
		File file = new File(folder, kind + "/" + id + ".properties");
		if (id == null || id.contains("/") || !file.isFile())
			return null;
		Properties props = new Properties();
		try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			props.load(in);
		}
		return props;
	}

	private void save(String kind, String id, Properties props) throws IOException {
		File file = new File(folder, kind + "/" + id + ".properties");
		file.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
			props.store(out, null);
		}
	}

	// ---- HTTP ----

	/** Query pairs for a GET (a name with no '=' is empty); the parts of a multipart POST. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
		if (boundary.find())
			params.putAll(multipart(readAll(exchange.getRequestBody()), boundary.group(1).trim()));
		return params;
	}

	/** Text parts are decoded as UTF-8; file parts are kept byte for byte (as ISO-8859-1 chars). */
	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> parts = new HashMap<>();
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		while (pos >= 0) {
			int start = pos + boundary.length() + 2;
			if (body[start] == '-')
				break;
			start += 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			int end = indexOf(body, next, headerEnd + 4);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				byte[] value = Arrays.copyOfRange(body, headerEnd + 4, end);
				parts.put(name.group(1), new String(value,
						headers.contains("filename=") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private void sendFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(folder, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void reply(HttpExchange exchange, String elements) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + elements).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- replies: bare elements, no whitespace between them ----

	private static String ok() {
		return el("code", "0") + el("info", "ok");
	}

	private static String error(String info) {
		return el("code", "1") + el("info", info);
	}

	/** The element only when the item holds a value for key. */
	private static String held(Properties props, String key, String element) {
		String value = props.getProperty(key);
		return value == null ? "" : el(element, value);
	}

	private static String el(String name, String value) {
		String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static String value(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
