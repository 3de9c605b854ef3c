/*
 * Sends a contract Function for one market and side to the address configured under "address map"
 * and "lever", pricing gas with GasFeesStrategy and making up to three attempts. The constructor
 * loads the chain's config, builds a Web3j HTTP client from its blockchain-endpoint entry and
 * wraps it in a TxExecutor used by both execute and waitToMint.
 */
package com.elsalio.sdkjava.trade;

import com.elsalio.sdkjava.ConfigLoader;
import com.elsalio.sdkjava.blockchain.GasFeesStrategy;
import com.elsalio.sdkjava.blockchain.TxExecutor;
import com.elsalio.sdkjava.blockchain.Web3Util;
import com.elsalio.sdkjava.model.Chain;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class Trade {
    private static final Logger logger = LoggerFactory.getLogger(Trade.class);

    protected ConfigLoader config;
    protected String marketId;
    protected boolean longToken;
    protected TxExecutor executor;
    protected Web3j web3j;
    protected Chain platform;

    public Trade(Chain platform, Credentials credentials, String marketId, boolean longToken){
        this.config = new ConfigLoader(platform);
        this.platform = platform;
        this.marketId = marketId;
        this.longToken = longToken;
        // Config must be loaded first, since the endpoint is read from it.
        this.web3j = Web3j.build(Web3Util.getHttpService(platform, config.getString("blockchain-endpoint")));
        this.executor = new TxExecutor(platform, credentials, web3j);
    }

    public TransactionReceipt waitToMint(String txHash){
        return executor.waitToMint(txHash);
    }

    public String execute(Function func) throws Exception {

        // Built on each call from the block-native and bscscan API keys and the bscMaxGasPrice
        // cap, narrowed to float.
        GasFeesStrategy feesStrategy = new GasFeesStrategy(
                config.get("block-native").get("apikey"),
                config.get("bscscan").get("apiKey"),
                config.getDouble("bscMaxGasPrice").floatValue(),
                web3j);
        int retry = 1;
        while (retry < 4) {
            try {
                if (retry > 1) {
                    logger.info("Retrying sending transaction...");
                }
                // Fees are fetched again on every attempt, and a success returns the hash at once.
                return executor.sendTx(func, feesStrategy.getFeesPrice(platform), config.get("address map").get("lever"));
            } catch (TxExecutor.EstimateGasException egx) {
                logger.error("EstimateGas failed, exception=", egx);
                TimeUnit.SECONDS.sleep(30);
                // A gas estimate failure is not retried: after a 30 second pause the loop ends and
                // the RuntimeException below is thrown.
                break;
            } catch (Exception e) {
                // Waits 5, 10 and 15 seconds after attempts 1, 2 and 3, and an interrupt during
                // the sleep ends execute with InterruptedException.
                int retryAfter = 5 * retry;
                logger.error("Error when trying to execute transaction, retry ({}/{}) after {} seconds",
                        retry, 3, retryAfter, e);
                TimeUnit.SECONDS.sleep(retryAfter);
            }
            retry++;
        }
        logger.error("Failed to execute transaction after {} retry", 3);
        throw new RuntimeException("Failed to execute transaction after 3 retry");
    }
}
