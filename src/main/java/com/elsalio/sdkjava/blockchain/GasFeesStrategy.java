/*
 * Fetches gas fee parameters in wei for a transaction, choosing the source by chain. ETH asks an
 * HTTP gas price service for base, priority and max fees, BSC asks a gas oracle HTTP service for a
 * single legacy price held under a configured cap, and KCC and CRONOS ask the connected node.
 * getFeesPrice dispatches to one of these methods, and each one first checks the shared 5-second
 * cache and stores only a successful result. The BSC and node paths turn any failure into a fixed
 * default that is not cached, while the ETH path lets its errors reach the caller. Every public
 * method is synchronized on the instance, so concurrent callers wait for one another, including
 * during network I/O.
 */
package com.elsalio.sdkjava.blockchain;

import com.elsalio.sdkjava.model.Chain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.Web3j;

/**
 * Picks a gas price source per chain. One cache serves every source, so within 5 seconds any
 * method returns the last stored result, whatever produced it.
 */
public class GasFeesStrategy {

    private static final Logger logger = LoggerFactory.getLogger(GasFeesStrategy.class);

    private final String blockNativeApiKey;
    private final String bscScanApiKey;
    /**
     * Cap in gwei, compared with the oracle's gwei prices before conversion to wei.
     */
    private final float bscMaxGasPrice;
    /**
     * Used only by generalGasPrice.
     */
    private final Web3j web3;

    /**
     * These fields are read and written only inside synchronized methods.
     */
    GasFeesParams cachedResult;
    /**
     * Null until the first successful fetch, so the first call on an instance always goes to a
     * source.
     */
    Instant cacheExpiredTime;

    public GasFeesStrategy(String blockNativeApiKey, String bscScanApiKey, float bscMaxGasPrice, Web3j web3) {
        this.blockNativeApiKey = blockNativeApiKey;
        this.bscScanApiKey = bscScanApiKey;
        this.bscMaxGasPrice = bscMaxGasPrice;
        this.web3 = web3;
    }

    /**
     * All three values are in wei.
     */
    public record GasFeesParams(long baseFees, long maxPriorityFeePerGas, long maxFeePerGas) { }

    public synchronized GasFeesParams getFeesPrice(Chain chain) throws IOException {
        return switch (chain) {
            case ETH -> ethGasPrice();
            case BSC, BSCDEV -> bscGasPrice();
            // KCC and CRONOS take the node's own gas price.
            case KCC, CRONOS -> generalGasPrice();
            // Any other chain fails with an unchecked exception, not an IOException.
            default -> throw new RuntimeException("Unsupported network " + chain);
        };
    }

    public synchronized GasFeesParams ethGasPrice() throws IOException {
        // The URL is built before the cache check, so a malformed override in the system property
        // throws MalformedURLException even when the cache would have answered.
        final URL url = new URL(System.getProperty("blocknative.url", "https://api.blocknative.com/gasprices/blockprices"));
        HttpURLConnection con = null;

        // isBefore makes the cache lapse at the expiry instant itself, so a call at exactly 5
        // seconds fetches again.
        if (cacheExpiredTime != null && cachedResult != null && Instant.now().isBefore(cacheExpiredTime)) {
            return cachedResult;
        }

        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // The key is sent as the whole Authorization header value, with no scheme prefix.
            con.setRequestProperty("Authorization", blockNativeApiKey);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            con.connect();

            // Bytes are decoded with the platform default charset, and readLine drops line breaks,
            // which JSON does not need.
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            // If reading throws, this close is skipped, but the finally block still disconnects.
            in.close();

            // Only the first block price entry and its first estimate are used, and an empty array
            // throws JSONException.
            JSONObject estimatedPrices =
                    new JSONObject(content.toString())
                            .getJSONArray("blockPrices")
                            .getJSONObject(0)
                            .getJSONArray("estimatedPrices")
                            .getJSONObject(0);

            // getInt truncates fractional gwei, so 1.7 becomes 1. Network and parse errors
            // propagate from here, unlike the BSC path.
            int basePrice = estimatedPrices.getInt("price");
            int maxPriorityFeePerGas = estimatedPrices.getInt("maxPriorityFeePerGas");
            int maxFeePerGas = estimatedPrices.getInt("maxFeePerGas");
            // Gwei to wei: the int is multiplied as a double, so 30 becomes 30000000000 without
            // int overflow.
            GasFeesParams result =
                    new GasFeesParams((long) (basePrice * Math.pow(10, 9)),
                            (long) (maxPriorityFeePerGas * Math.pow(10, 9)),
                            (long) (maxFeePerGas * Math.pow(10, 9)));

            logger.info("Received price fees schedule from BlockNative, {}", result);
            cachedResult = result;
            // Only a successful response is cached.
            cacheExpiredTime = Instant.now().plus(5, ChronoUnit.SECONDS);
            return result;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public synchronized GasFeesParams bscGasPrice() throws IOException {
        // The API key is appended to the query string without URL encoding.
        URL url = new URL(System.getProperty("bscscan.url", "https://api.bscscan.com/api") + "?module=gastracker&action=gasoracle&apikey=" + bscScanApiKey);
        HttpURLConnection con = null;
        if (cacheExpiredTime != null && cachedResult != null && Instant.now().isBefore(cacheExpiredTime)) {
            return cachedResult;
        }
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Timeouts here are 2 seconds, shorter than the 5 seconds on the BlockNative request.
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            con.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            String jsonString = content.toString();
            logger.info("Get response from bsc scanner: {}", jsonString);
            // Prices arrive as strings in gwei, so text that is not a number throws
            // NumberFormatException, which the catch below turns into the default.
            float proposeGasPrice = Float.parseFloat(new JSONObject(jsonString).getJSONObject("result")
                    .getString("ProposeGasPrice"));
            float fastGasPrice = Float.parseFloat(new JSONObject(jsonString).getJSONObject("result")
                    .getString("FastGasPrice"));
            // Example: propose 5 and fast 10 give min(7.5, 10) = 7.5 gwei. The cap applies next.
            // The added 1 gwei comes after the cap, so the price sent can exceed bscMaxGasPrice by
            // 1 gwei: 7.5 becomes 8500000000 wei.
            float gasPrice = Math.min(proposeGasPrice * 1.5f, fastGasPrice);
            if (gasPrice > bscMaxGasPrice) {
                logger.warn("gas price exceeds limit, expect lower than {} Gwei have {} Gwei. Use {} Gwei to proceed.",
                        bscMaxGasPrice, gasPrice, bscMaxGasPrice);
                gasPrice = bscMaxGasPrice;
            }
            // The 1 gwei is added in float before scaling, so a capped 10 gwei becomes 11000000000
            // wei.
            long gasPriceInWei = (long) ((gasPrice + 1) * Math.pow(10, 9));
            // Legacy pricing puts one value in all three fields.
            GasFeesParams result = new GasFeesParams(gasPriceInWei, gasPriceInWei, gasPriceInWei);
            logger.info("Received price fees schedule from BscScan, {}", result);
            cachedResult = result;
            cacheExpiredTime = Instant.now().plus(5, ChronoUnit.SECONDS);
            return result;
        } catch (Throwable e){
            logger.error("get bscGasPrice error", e);
            long gasPriceInWei = (long) (6.5 * Math.pow(10, 9));
            return new GasFeesParams(gasPriceInWei, gasPriceInWei, gasPriceInWei);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public synchronized GasFeesParams generalGasPrice() throws IOException {
        if (cacheExpiredTime != null && cachedResult != null && Instant.now().isBefore(cacheExpiredTime)) {
            return cachedResult;
        }
        try {
            // The node reports its price already in wei, so no conversion is applied.
            long gasPrice = web3.ethGasPrice().send().getGasPrice().longValue();
            logger.info("Received price fees schedule is {}", gasPrice);
            GasFeesParams result = new GasFeesParams(gasPrice, gasPrice, gasPrice);
            cachedResult = result;
            cacheExpiredTime = Instant.now().plus(5, ChronoUnit.SECONDS);
            return result;
        } catch (Throwable e){
            logger.error("get general gas price error", e);
            // The fallback is 1 gwei, which is 1000000000 wei, and it is not cached.
            long defaultValue = (long) (1 * Math.pow(10, 9));
            return new GasFeesParams(defaultValue, defaultValue, defaultValue);
        }
    }


}
