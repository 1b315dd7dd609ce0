/*
 * Runs RNRequestJson against a local HttpServer that is started before each test and stopped after
 * it. The /echo context sends back the method, raw query and body it received, /array answers with
 * a JSON array, and /fail answers with status 500. Each test goes through run, which starts the
 * request and pumps the main looper until the listener reports a result or an error.
 */
package com.valsaro.metrorbt.foundation.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RNRequestJsonTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoing what arrived lets the tests check the URL encoding and the form body exactly as
        // the request sent them.
        server.createContext("/echo", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject json = new JSONObject();
            try {
                json.put("method", exchange.getRequestMethod());
                // getRawQuery is null when the URL has no query; an empty string keeps the key
                // present.
                json.put("query", query == null ? "" : query);
                json.put("body", body.toString("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            reply(exchange, 200, json.toString());
        });
        server.createContext("/array", exchange -> reply(exchange, 200, "[1,2]"));
        server.createContext("/fail", exchange -> reply(exchange, 500, "{\"reason\":\"boom\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String text)
            throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        // The length passed is the UTF-8 byte count, not the character count, so multibyte text
        // still matches its header.
        exchange.sendResponseHeaders(code, bytes.length);
        // Closing the response body completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Collects what the request reports to its listener. */
    private static class Outcome implements RNRequest.OnDoneListener<JSONObject> {
        JSONObject result;
        RNRequestErrorCode error;
        String errorMessage;
        /**
         * Set by either callback; run polls it to know the request has reported.
         */
        boolean finished;

        @Override
        public void onDone(String url, JSONObject json, RNResponse response) {
            result = json;
            finished = true;
        }

        @Override
        public void onError(RNRequestErrorCode code, String url, String message) {
            error = code;
            errorMessage = message;
            finished = true;
        }
    }

    private Outcome run(String path, RNRequest.Method method, ListMultimap<String, Object> params)
            throws InterruptedException {
        Outcome outcome = new Outcome();
        RNRequestJson request = new RNRequestJson(base + path, outcome);
        request.setMethod(method);
        request.setParams(params);
        request.execute();
        // Waits at most 10 seconds, idling the main looper on each pass so any callback posted to
        // it can run.
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if neither callback fired before the deadline.
        assertTrue("the request reported nothing", outcome.finished);
        return outcome;
    }

    @Test
    public void getEscapesItsUrlAndPostSendsAForm() throws Exception {
        // The space and the "|" in the URL are expected to arrive percent-encoded, as %20 and %7C.
        Outcome get = run("/echo?name=A B|C", RNRequest.Method.GET, null);
        assertEquals("GET", get.result.getString("method"));
        assertEquals("name=A%20B%7CC", get.result.getString("query"));

        ListMultimap<String, Object> params = ArrayListMultimap.create();
        params.put("msisdn", "+16505551234");
        params.put("name", "A B");
        Outcome post = run("/echo", RNRequest.Method.POST, params);
        assertEquals("POST", post.result.getString("method"));
        // In the form body, "+" is encoded as %2B and the space as "+".
        assertEquals("msisdn=%2B16505551234&name=A+B", post.result.getString("body"));
    }

    @Test
    public void reportsEachErrorCode() throws Exception {
        // A body that is valid JSON but not an object gives NOT_DEFINED and no result.
        Outcome notObject = run("/array", RNRequest.Method.GET, null);
        assertNull(notObject.result);
        assertEquals(RNRequestErrorCode.NOT_DEFINED, notObject.error);

        // A 500 status gives INVALID_SERVER_RESPONSE, with the response body passed as the
        // message.
        Outcome serverError = run("/fail", RNRequest.Method.GET, null);
        assertEquals(RNRequestErrorCode.INVALID_SERVER_RESPONSE, serverError.error);
        assertEquals("{\"reason\":\"boom\"}", serverError.errorMessage);

        int closedPort;
        // Binding a socket and closing it at once yields a port that is very likely unused, so the
        // next connection is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + closedPort;
        Outcome refused = run("/echo", RNRequest.Method.GET, null);
        // httpclient 4.5 reports a refused connection as a plain IOException
        assertTrue(java.util.EnumSet.of(RNRequestErrorCode.IO_EXCEPTION,
                RNRequestErrorCode.CONNECTION_EXCEPTION).contains(refused.error));
    }
}
