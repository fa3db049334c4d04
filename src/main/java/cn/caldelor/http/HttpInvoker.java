/*
 * Posts a map of parameters as a UTF-8 form body and returns the response body decoded as UTF-8;
 * writing the body, checking the status and reading the reply all happen on one connection, which
 * is disconnected on every exit.
 */
package cn.caldelor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpInvoker {

	/**
	 * 服务器设置：系统属性cm.server（如http://127.0.0.1:18080）设置后，替换所有请求地址的协议和主机，
	 * 保留路径；未设置时按原地址请求
	 */
	public static final String SERVER_PROPERTY = "cm.server";

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout, so a server that never
	 * answers fails the call after about 10 s at each stage.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 以UTF-8表单POST参数（https地址走HTTPS），返回响应内容；连不上或状态码不是2xx时抛出异常
	 */
	public static String doHttpsPost(String url, Map<String, String> params) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && !server.isEmpty()) {
			// getFile() keeps the path and the query, so /app/login?a=1 is appended to the server
			// value unchanged; a malformed url throws MalformedURLException, an IOException,
			// before any connection is opened.
			url = server + new URL(url).getFile();
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as an empty field, so {uid=null} becomes uid=; an empty map
			// sends an empty body.
			String value = entry.getValue() == null ? "" : entry.getValue();
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = conn.getResponseCode();
			// Integer division keeps only 200–299: 204 gives 2 and passes, while 302 gives 3 and
			// throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
