// Stand-in for the app's server, for trying the app on this machine; run with the JDK alone:
//   java stubs/server/StubServer.java [port]     (from the project's root; port 8080 by default, as AppGlobals.serverUrl)
// It keeps users and wrong-data reports from data.txt beside it, in memory, and serves
// api/UserModify, api/SendSMSZhuxiao, api/UserZhuxiao and BBSManage/wrongdata. Its SMS gateway
// is a stand-in too: it prints the phone and the code on the console.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	// The key that the app's ContentEncryptor shares with the server.
	static final byte[] KEY = "kjzj#server#2026".getBytes(StandardCharsets.UTF_8);

	static class User { int id; String phone, name, sex, password; }
	static class Report { String quesid, appid, note; LocalDate date; }

	static final Map<Integer, User> users = new HashMap<>();
	static final List<Report> reports = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs/server/data.txt"))) {
			String[] f = line.split("\\|");
			if (f[0].equals("user")) {
				User u = new User();
				u.id = Integer.parseInt(f[1]); u.phone = f[2]; u.name = f[3]; u.sex = f[4]; u.password = f[5];
				users.put(u.id, u);
			} else if (f[0].equals("report")) {
				Report r = new Report();
				r.quesid = f[1]; r.appid = f[2]; r.date = LocalDate.parse(f[3]); r.note = f[4];
				reports.add(r);
			}
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("Stub server on http://localhost:" + port + "/ with " + users.size() + " users, " + reports.size() + " reports");
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		// The app asks for "/api/SendSMSZhuxiao" after a base URL that ends with "/"; as a URI,
		// "//api/..." would read "api" as a host, so the path is taken from the raw text.
		String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			switch (path) {
			case "/api/UserModify": userModify(ex, form(body)); break;
			case "/api/SendSMSZhuxiao": sendSms(ex, body); break;
			case "/api/UserZhuxiao": userZhuxiao(ex, form(body)); break;
			case "/BBSManage/wrongdata": wrongData(ex, form(ex.getRequestURI().getRawQuery())); break;
			default: send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			answer(ex, false, "请求无效：" + e);
		}
	}

	static void userModify(HttpExchange ex, Map<String, String> f) throws IOException {
		User u = users.get(Integer.parseInt(f.get("userid")));
		if (u == null) { answer(ex, false, "用户不存在"); return; }
		for (User other : users.values()) {
			if (other != u && other.name.equals(f.get("Uname"))) { answer(ex, false, "用户名已被占用"); return; }
		}
		u.name = f.get("Uname");
		u.sex = f.get("sex");
		if (!"null".equals(f.get("password"))) u.password = f.get("password");
		ex.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
		send(ex, 200, "application/json", "{\"IsSuccess\":true,\"Result\":\"修改成功\",\"username\":" + quote(u.name) + ",\"Sex\":" + Integer.parseInt(u.sex) + "}");
	}

	static void sendSms(HttpExchange ex, String body) throws Exception {
		// One multipart part named "content": the URL-encoded, encrypted "phone|code|millis".
		int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"content\"")) + 4;
		String content = decrypt(URLDecoder.decode(body.substring(start, body.indexOf("\r\n", start)), "UTF-8"));
		String[] parts = content.split("\\|");
		if (findByPhone(parts[0]) == null) { answer(ex, false, "该手机号未注册"); return; }
		System.out.println("SMS to " + parts[0] + ": code " + parts[1]);
		answer(ex, true, "验证码已发送");
	}

	static void userZhuxiao(HttpExchange ex, Map<String, String> f) throws Exception {
		User u = users.get(Integer.parseInt(decrypt(f.get("userid"))));
		if (u == null || !u.phone.equals(f.get("phone"))) { answer(ex, false, "账号与手机号不符"); return; }
		users.remove(u.id);
		answer(ex, true, "账号已注销");
	}

	static void wrongData(HttpExchange ex, Map<String, String> q) throws IOException {
		LocalDate since = LocalDate.now().minusDays(Integer.parseInt(q.get("day")));
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>错误报告（" + q.get("day") + "天内）</h3>");
		reports.stream().filter(r -> r.appid.equals(q.get("appid")) && !r.date.isBefore(since))
				.sorted(Comparator.comparing((Report r) -> r.date).reversed())
				.forEach(r -> html.append("<p><a href=\"quesid:").append(r.quesid).append("\">").append(r.quesid)
						.append("</a> ").append(r.date).append(' ').append(r.note).append("</p>"));
		if (html.indexOf("quesid:") < 0) html.append("<p>没有错误报告</p>");
		send(ex, 200, "text/html", html.append("</body></html>").toString());
	}

	static User findByPhone(String phone) {
		return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
	}

	static String decrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	static Map<String, String> form(String s) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (s == null) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void answer(HttpExchange ex, boolean success, String result) throws IOException {
		send(ex, 200, "application/json", "{\"IsSuccess\":" + success + ",\"Result\":" + quote(result) + "}");
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}
}
