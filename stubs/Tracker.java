import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * トラッカーのスタンドイン（stand-in）：本物の報告APIは使えないので、テストと試用でその代わりをする
 *
 * java stubs/Tracker.java PORT でこのマシンのPORTに立ち、ad.tracker.exampleへのHTTPS CONNECTを受けて
 * stubs/tracker.p12の自己署名証明書でTLSを話す。GET /ping/referrer には200、その他には404を返し、
 * 受けたpingを一行ずつ標準出力へ出す。
 */
public class Tracker {

	/**
	 * 受け付けるホスト名
	 */
	private static final String HOST = "ad.tracker.example";

	/**
	 * pingのパス
	 */
	private static final String PING_PATH = "/ping/referrer";

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/tracker.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalPort());
		while (true) {
			try (Socket socket = server.accept()) {
				serve(socket, ssl);
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * CONNECTを受けてTLSを始め、その中のGETに答える
	 */
	private static void serve(Socket socket, SSLContext ssl) throws IOException {
		String[] connect = readHead(socket.getInputStream()).split(" ");
		OutputStream out = socket.getOutputStream();
		if (!connect[0].equals("CONNECT") || !connect[1].startsWith(HOST + ":")) {
			out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("US-ASCII"));
			return;
		}
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
		out.flush();

		SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, HOST, socket.getPort(), true);
		tls.setUseClientMode(false);
		String[] get = readHead(tls.getInputStream()).split(" ");
		boolean ping = get[0].equals("GET") && get[1].split("\\?")[0].equals(PING_PATH);
		if (ping) {
			// 受けたpingを出す（応答の前に）
			System.out.println(get[1]);
			System.out.flush();
		}
		tls.getOutputStream().write(((ping ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
				+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		tls.close();
	}

	/**
	 * 空行までのヘッダーを読み、最初の行を返す
	 */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException("closed before the end of the header");
			}
			head.append((char) c);
		}
		return head.substring(0, head.indexOf("\r\n"));
	}
}
