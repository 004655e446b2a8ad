/*
 * Stand-in for the school service (the hosts in MainActivity's and ApkUpdateThread's URLs),
 * a server that can't be had here. A small HTTP server on this machine, reached through the
 * JVM's standard proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port), so that
 * no URL in the app changes: it answers by path and parameters, whatever the host.
 * Every answer is computed from the request and the data folder:
 *   ips.txt, macs.txt, companies.txt  registered IP addresses, MAC addresses and companies, one a line
 *   releases.txt                      "release,type,file,version" a line; the APK files lie beside it
 *   versions.txt                      "product,version,market package" a line
 * Run on its own: java schoolservice.SchoolServiceStandIn PORT DATA_FOLDER
 */
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServiceStandIn
{
	private final HttpServer server;
	private final File dataDir;
	/** The requests, path and query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public SchoolServiceStandIn(int port, File dataDir) throws IOException
	{
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		SchoolServiceStandIn standIn = new SchoolServiceStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("school service stand-in on 127.0.0.1:" + standIn.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		requests.add(exchange.getRequestURI().toString());
		byte[] body;

		if(path.equals("/app/rsinfo/checkIpInfo5.jsp")) {
			body = checkIp(query).getBytes(StandardCharsets.UTF_8);
		}
		else if(path.equals("/app/update/GetApkFileInfo.jsp")) {
			body = apkInfo(query.get("releaseversion")).getBytes(StandardCharsets.UTF_8);
		}
		else if(path.equals("/app/update/DownloadApkFile.jsp")) {
			body = apkFile(query.get("type"), query.get("releaseversion"));
		}
		else if(path.equals("/app/verCheck.jsp")) {
			body = versionCheck(query.get("val1"), query.get("val2")).getBytes(StandardCharsets.UTF_8);
		}
		else {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if(body != null)
		{
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private String checkIp(Map<String, String> q)
	{
		String key = md5(q.get("val1") + "." + q.get("val3") + "0:" + q.get("mac") + ":" + q.get("pip") + q.get("tid") + q.get("did") + q.get("sid") + q.get("cid"));
		String code;

		if(!key.equals(q.get("val2"))) {
			code = "1";
		}
		else if(!lines("ips.txt").contains(q.get("pip"))) {
			code = "3";
		}
		else if(!lines("macs.txt").contains(q.get("mac"))) {
			code = "4";
		}
		else if(!lines("companies.txt").contains(q.get("cid"))) {
			code = "5";
		}
		else {
			return "result:true\ncode:0\nmessage:" + md5(q.get("val2")) + "\n";
		}
		return "result:false\ncode:" + code + "\nmessage:\n";
	}

	/** The releases.txt fields of a release, or null. */
	private String[] release(String name)
	{
		for(String line : lines("releases.txt"))
		{
			String[] fields = line.split(",");
			if(fields.length == 4 && fields[0].equals(name)) {
				return fields;
			}
		}
		return null;
	}

	private String apkInfo(String name)
	{
		String[] release = release(name);
		if(release == null) {
			return "";
		}
		File apk = new File(dataDir, release[2]);
		return release[1] + "," + release[2] + "," + apk.length() + "," + release[3] + "," + name;
	}

	private byte[] apkFile(String type, String name) throws IOException
	{
		String[] release = release(name);
		if(release == null || !release[1].equals(type)) {
			return null;
		}
		return Files.readAllBytes(new File(dataDir, release[2]).toPath());
	}

	private String versionCheck(String time, String product)
	{
		for(String line : lines("versions.txt"))
		{
			String[] fields = line.split(",");
			if(fields.length == 3 && fields[0].equals(product)) {
				return "result:true\nhash:" + md5(time + "_") + "\nversion:" + fields[1] + "\nurl:" + fields[2] + "\n";
			}
		}
		return "result:false\ncode:1\n";
	}

	private List<String> lines(String fileName)
	{
		try {
			return Files.readAllLines(new File(dataDir, fileName).toPath(), StandardCharsets.UTF_8);
		}
		catch(IOException e) {
			return Collections.emptyList();
		}
	}

	private static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if(rawQuery == null) {
			return query;
		}
		for(String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Lower-case hex MD5, as the app's Md5Util gives it. */
	static String md5(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
