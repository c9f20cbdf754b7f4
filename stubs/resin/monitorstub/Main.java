/*
 * Stand-in for the monitor server's lib/resin.jar, a whole application server that is not rebuilt
 * here. "start" runs this jar again in the background, with its output in monitor-stub.log in the
 * working directory; that process answers HTTP 200 on 127.0.0.1:server_default_port and exits when
 * "stop" is sent to 127.0.0.1:watchdog_port, which is what "stop" does. "start" and "stop" note
 * the compiler and heap dump path they are given in monitor-stub.log. Other arguments and
 * properties are ignored.
 */
package monitorstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class Main {

	public static void main(String[] args) throws Exception {
		int appPort = Integer.getInteger("server_default_port", 9081);
		int watchdogPort = Integer.getInteger("watchdog_port", 7601);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		List<String> commands = Arrays.asList(args);
		if (System.getProperty("javac_compiler") != null) {
			try (PrintStream log = new PrintStream(new FileOutputStream("monitor-stub.log", true), true, "UTF-8")) {
				log.println("javac_compiler " + System.getProperty("javac_compiler") + ", heap dumps in "
						+ System.getProperty("jvm_arg_HeapDumpPath"));
			}
		}
		if (commands.contains("start")) {
			String jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dserver_default_port=" + appPort, "-Dwatchdog_port=" + watchdogPort, "-cp", jar,
					Main.class.getName(), "run").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("monitor-stub.log"))).start();
		} else if (commands.contains("stop")) {
			try (Socket s = new Socket(loopback, watchdogPort)) {
				s.getOutputStream().write("stop\n".getBytes("UTF-8"));
				System.out.println(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
			} catch (ConnectException e) {
				System.err.println("no monitor runs on watchdog port " + watchdogPort);
				System.exit(1);
			}
		} else if (commands.contains("run")) {
			// drops a request that is not read in a second, such as the hook's HTTPS probe, so it ends
			System.setProperty("sun.net.httpserver.maxReqTime", "1");
			ServerSocket watchdog = new ServerSocket(watchdogPort, 50, loopback);
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, appPort), 0);
			http.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			http.start();
			System.out.println("monitor stand-in on 127.0.0.1:" + appPort + ", watchdog port " + watchdogPort);
			while (true) {
				try (Socket s = watchdog.accept()) {
					if ("stop".equals(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine())) {
						http.stop(0);
						s.getOutputStream().write("monitor stopped\n".getBytes("UTF-8"));
						System.out.println("monitor stopped");
						System.exit(0);
					}
				}
			}
		}
	}

}
