package com.elsalio.sdkjava;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;

/**
 * The library's host faked for the tests on the port of the test settings: the node's JSON-RPC at
 * "/" (a raw transaction is answered with its own hash, as a node does), a WebSocket upgrade, and
 * the two gas oracles at the paths of the blocknative.url and bscscan.url that the pom sets. As a
 * test's extension field it serves that test and stops after it.
 */
public class FakeHost extends Dispatcher implements AutoCloseable, AfterEachCallback {
    public static final int PORT = 18545;
    public static final String LEVER = "0x2222222222222222222222222222222222222222";
    public static final Credentials CREDENTIALS =
            Credentials.create("0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318");

    public record Failure(String message) { }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Object> results = new ConcurrentHashMap<>(Map.of(
            "eth_getTransactionCount", "0x5",
            "eth_estimateGas", "0x186a0",
            "eth_gasPrice", "0x77359400",
            "eth_getBalance", "0x1bc16d674ec80000",
            "eth_getTransactionReceipt", new JSONObject().put("status", "0x1").put("gasUsed", "0x5208")));
    private final Map<String, Deque<Object>> once = new ConcurrentHashMap<>();
    private final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    public volatile String blockPrices =
            "{\"blockPrices\":[{\"estimatedPrices\":[{\"price\":30,\"maxPriorityFeePerGas\":2.7,\"maxFeePerGas\":40}]}]}";
    public volatile String gasOracle = "{\"result\":{\"ProposeGasPrice\":\"5\",\"FastGasPrice\":\"10\"}}";
    public volatile int oracleRequests;

    public FakeHost() {
        server.setDispatcher(this);
        try {
            server.start(PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers the method with this result (or Failure) from now on. */
    public void always(String method, Object result) {
        results.put(method, result);
    }

    /** Answers the method's next calls with these results, one each, before the usual one. */
    public void once(String method, Object... answers) {
        once.computeIfAbsent(method, m -> new ArrayDeque<>()).addAll(List.of(answers));
    }

    public List<JSONArray> params(String method) {
        return calls.stream().filter(c -> c.getString("method").equals(method))
                .map(c -> c.getJSONArray("params")).collect(Collectors.toList());
    }

    /** The signed transaction of the index-th eth_sendRawTransaction, as hex. */
    public String sentRaw(int index) {
        return params("eth_sendRawTransaction").get(index).getString(0);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    socket.send(answer(text));
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(code, null);
                }
            });
        }
        if (path.startsWith("/gasprices/blockprices") || path.startsWith("/api")) {
            oracleRequests++;
            String body = path.startsWith("/api") ? gasOracle : blockPrices;
            return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(answer(request.getBody().readUtf8()));
    }

    private String answer(String body) {
        JSONObject call = new JSONObject(body);
        calls.add(call);
        String method = call.getString("method");
        Deque<Object> queued = once.get(method);
        Object result = queued != null && !queued.isEmpty() ? queued.poll() : results.get(method);
        if (result == null && method.equals("eth_sendRawTransaction")) {
            result = Hash.sha3(call.getJSONArray("params").getString(0));
        }
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", call.get("id"));
        if (result instanceof Failure failure) {
            answer.put("error", new JSONObject().put("code", -32000).put("message", failure.message()));
        } else {
            answer.put("result", result == null ? JSONObject.NULL : result);
        }
        return answer.toString();
    }

    /** The call data of a contract function, as the node receives it. */
    public static String encoded(String name, Type... inputs) {
        return FunctionEncoder.encode(new Function(name, List.of(inputs), List.of()));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public void afterEach(ExtensionContext context) throws IOException {
        close();
    }
}
