/*
 * Runs a real NioServer on a free loopback port, using the example line codec and a dispatcher
 * that answers command lines, and drives it over plain blocking sockets. Each test sets options,
 * calls start(), which returns only after the listener reports the server started, then sends
 * newline-ended lines and reads replies or watches for the server closing the socket. Some options
 * are set before start and others after it, where they take effect on the next connection. Some
 * tests stop the server themselves and the @AfterEach stop runs again, so stop is called twice on
 * one server.
 */
package com.yy.anka.io.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.anka.io.netty.example.EchoExample;
import com.yy.anka.io.netty.spi.NettyContext;
import com.yy.anka.io.netty.spi.NettyContextListener;

import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NioServerTest {

	private NioServer server = new NioServer();
	/**
	 * Copy-on-write lists because the listener callbacks may run on a server thread while the test
	 * thread reads the lists.
	 */
	private final List<NettyContext> initContexts = new CopyOnWriteArrayList<>();
	private final List<NettyContext> startedContexts = new CopyOnWriteArrayList<>();

	/**
	 * Answers a command line with what the channel holds, throws on "boom", and echoes the rest
	 * through the example's dispatcher.
	 */
	private static void answer(ChannelHandlerContext ctx, Object msg) throws Exception {
		ChannelConfig config = ctx.channel().config();
		// The cast holds because LineCodec decodes each line into a String without its '\n'.
		switch ((String) msg) {
		case "boom":
			throw new IllegalStateException("boom");
		case "idle":
			IdleStateHandler idle = (IdleStateHandler) ctx.pipeline().get("idle_handler");
			// Replies "none" when no handler named idle_handler is in the pipeline, which is what
			// an unparsable idle setting yields.
			ctx.writeAndFlush(idle == null ? "none" : String.valueOf(idle.getAllIdleTimeInMillis()));
			break;
		case "read":
			// The count includes this command's own bytes: "read\n" is 5 bytes, which the monitor
			// test expects.
			ctx.writeAndFlush(String.valueOf(ctx.pipeline().get(GlobalTrafficShapingHandler.class).trafficCounter().cumulativeReadBytes()));
			break;
		case "keepalive":
			ctx.writeAndFlush(config.getOption(ChannelOption.SO_KEEPALIVE) + "/" + config.getOption(EpollChannelOption.TCP_KEEPIDLE));
			break;
		default:
			EchoExample.ECHO.process(ctx, msg);
		}
	}

	private void start() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// Port 0 lets the OS pick a free port; the probe socket closes at the end of the block so
		// the server can bind that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setPort(free.getLocalPort());
		}
		server.setCodec(new EchoExample.LineCodec());
		server.setHandlerDispatcher(NioServerTest::answer);
		server.setContextListeners(Arrays.<NettyContextListener>asList(new NettyContextListener() {
			@Override
			public void postInit(NettyContext context) {
				initContexts.add(context);
			}

			@Override
			public void postStarted(NettyContext context) {
				startedContexts.add(context);
				// Counting down only in postStarted makes start() wait for the started
				// notification; the 10 s await fails the test if it never comes.
				started.countDown();
			}
		}));
		server.start();
		assertTrue(started.await(10, TimeUnit.SECONDS), "server did not bind");
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
		// The 5 s read timeout keeps a silent server from hanging a test, and closedByServer
		// relies on it to tell open from closed.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static void send(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	private static BufferedReader reader(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	private String ask(String line) throws IOException {
		try (Socket socket = connect()) {
			// The trailing '\n' is required because the decoder emits nothing until it sees one;
			// without it readLine would wait for the timeout.
			send(socket, line + "\n");
			return reader(socket).readLine();
		}
	}

	/**
	 * True when the server closes the connection within the read timeout.
	 */
	private static boolean closedByServer(Socket socket) {
		try {
			return socket.getInputStream().read() == -1;
		} catch (IOException e) {
			// A reset surfaces as an IOException and counts as closed; only a timeout means the
			// connection is still open.
			return !(e instanceof SocketTimeoutException);
		}
	}

	@Test
	void servesLinesInOrderAndNotifiesListeners() throws Exception {
		start();
		try (Socket socket = connect()) {
			// Both lines go out in one write, so the decoder must yield two messages from a single
			// buffer, in order.
			send(socket, "first\nsecond\n");
			BufferedReader in = reader(socket);
			assertEquals("echo: first", in.readLine());
			assertEquals("echo: second", in.readLine());
		}
		assertEquals(1, initContexts.size());
		assertEquals(server.getPort(), initContexts.get(0).getPort());
		assertEquals(1, startedContexts.size());
		assertEquals(server.getPort(), startedContexts.get(0).getPort());
	}

	@Test
	void dispatcherErrorKeepsConnectionOnlyWhenErrorHandlerHandlesIt() throws Exception {
		start();
		// Returning true keeps the channel open, so "after" is still answered; false or no handler
		// leads to the close checked below.
		server.setErrorHandler((ctx, cause) -> true);
		try (Socket socket = connect()) {
			send(socket, "boom\nafter\n");
			assertEquals("echo: after", reader(socket).readLine());
		}
		server.setErrorHandler((ctx, cause) -> false);
		try (Socket socket = connect()) {
			send(socket, "boom\n");
			assertTrue(closedByServer(socket));
		}
		server.setErrorHandler(null);
		try (Socket socket = connect()) {
			send(socket, "boom\n");
			assertTrue(closedByServer(socket));
		}
	}

	@Test
	void idleConnectionIsClosed() throws Exception {
		// With 300 ms and no traffic the server should close well inside the 5 s read timeout.
		server.setCloseOnIdle("300ms");
		start();
		try (Socket socket = connect()) {
			assertTrue(closedByServer(socket));
		}
	}

	@Test
	void closeOnIdleSuffixes() throws Exception {
		start();
		// Each pair is setting and expected milliseconds, e.g. "3m" is 3 × 60000 = 180000; values
		// without a known unit suffix add no idle handler.
		String[][] cases = { { "500ms", "500" }, { "2s", "2000" }, { "3m", "180000" }, { "1h", "3600000" }, { "abc", "none" }, { "10", "none" } };
		for (String[] c : cases) {
			server.setCloseOnIdle(c[0]);
			assertEquals(c[1], ask("idle"), c[0]);
		}
	}

	@Test
	void monitorCountsReadBytesAndEndsOnStop() throws Exception {
		// Threads alive before start are excluded, so every thread that appears afterwards must
		// end within 3 s of stop.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		server.setEnableMonitor(true);
		start();
		assertEquals("5", ask("read"));
		server.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(3000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}

	@Test
	void tcpKeepAliveReachesAcceptedChannels() throws Exception {
		start();
		// Only the keep-alive part is checked here; the text after the slash is left open.
		assertTrue(ask("keepalive").startsWith("false/"));
		server.stop();
		server = new NioServer();
		// Upper-case "TRUE" is expected to enable keep-alive, as the "true/77" reply shows.
		server.setTcpKeepAlive("TRUE");
		server.setTcpKeepIdle(77);
		start();
		assertEquals("true/77", ask("keepalive"));
	}

	@Test
	void stopRunsShutdownHooksAndClosesPort() throws Exception {
		AtomicInteger first = new AtomicInteger();
		AtomicInteger second = new AtomicInteger();
		server.addShutdownHook(first::incrementAndGet);
		server.addShutdownHook(second::incrementAndGet);
		// A null hook is added and stop is still expected to run both real hooks exactly once.
		server.addShutdownHook(null);
		start();
		server.stop();
		assertEquals(1, first.get());
		assertEquals(1, second.get());
		// After stop the port is unbound, so a new connection is refused.
		assertThrows(ConnectException.class, this::connect);
	}
}
