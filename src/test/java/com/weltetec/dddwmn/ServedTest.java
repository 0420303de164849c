/*
 * Base for the Robolectric tests. A JDK HttpServer on a free loopback port is started before each
 * test and stopped after it. serve registers a fixed reply per path and queues what each request
 * carried, launch creates the activity, and waitFor drives the main looper while background work
 * finishes.
 */
package com.weltetec.dddwmn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A launched DDD and a local game server on 127.0.0.1 that records each request's query or body, by path. */
public abstract class ServedTest {
	protected HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back, so tests never depend on
		// a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	protected BlockingQueue<String> serve(String path, final int code, final byte[] body) {
		final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		server.createContext(path, exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// A request with a query has that query recorded without the ?, and its body is
			// ignored; otherwise the body is recorded as UTF-8 text.
			requests.add(query != null ? query : new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// An empty body passes a length of 0, which HttpServer treats as a chunked reply, sent
			// here with no data.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return requests;
	}

	protected static DDD launch() {
		return Robolectric.buildActivity(DDD.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most 5 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
