// Stand-in for the two gas-price web APIs that GasFeesStrategy asks, for runs on this machine:
// BlockNative's gasprices/blockprices (ETH) and BscScan's gastracker gasoracle (BSC, BSCDEV). Each
// answer is computed at the request from the node's own eth_gasPrice, in gwei, with only the fields
// that GasFeesStrategy reads. Run: java stubs/GasOracle.java <port> <node url>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GasOracle {
    private static final Pattern RESULT = Pattern.compile("\"result\"\\s*:\\s*\"0x([0-9a-fA-F]+)\"");
    private static final BigDecimal TWO = BigDecimal.valueOf(2);

    public static void main(String[] args) throws IOException {
        String node = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/gasprices/blockprices", exchange -> answer(exchange, node,
                "{\"blockPrices\":[{\"estimatedPrices\":[{\"price\":%1$s,\"maxPriorityFeePerGas\":%1$s,\"maxFeePerGas\":%2$s}]}]}"));
        server.createContext("/api", exchange -> answer(exchange, node,
                "{\"result\":{\"ProposeGasPrice\":\"%1$s\",\"FastGasPrice\":\"%2$s\"}}"));
        server.start();
    }

    /** Fills the template with the node's gas price and twice that, both in gwei. */
    private static void answer(HttpExchange exchange, String node, String template) throws IOException {
        byte[] body;
        int status = 200;
        try {
            BigDecimal gwei = new BigDecimal(nodeGasPrice(node)).movePointLeft(9).stripTrailingZeros();
            body = String.format(template, gwei.toPlainString(), gwei.multiply(TWO).toPlainString())
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 502;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static BigInteger nodeGasPrice(String node) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(node))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"eth_gasPrice\",\"params\":[]}"))
                .build();
        String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        Matcher matcher = RESULT.matcher(reply);
        if (!matcher.find()) {
            throw new IOException("no gas price from the node: " + reply);
        }
        return new BigInteger(matcher.group(1), 16);
    }
}
