/*
 * Builds web3j Function calls for the contract stored under 'address map' / 'lever' and sends them
 * through TxExecutor with retries. The constructor loads the chain's YAML config, connects Web3j
 * to its blockchain-endpoint and creates the executor. marginTrade and closeTrade encode the
 * market ID and longToken flag fixed at construction and pass the call to execute, which prices
 * gas and retries sending. waitToMint lets callers block on the returned hash.
 */
package com.elsalio.sdkjava.api;

import com.elsalio.sdkjava.ConfigLoader;
import com.elsalio.sdkjava.blockchain.GasFeesStrategy;
import com.elsalio.sdkjava.blockchain.TxExecutor;
import com.elsalio.sdkjava.blockchain.Web3Util;
import com.elsalio.sdkjava.model.Chain;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint16;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class OplSdk {
    private static final Logger logger = LoggerFactory.getLogger(OplSdk.class);
    protected ConfigLoader config;
    protected String marketId;
    protected boolean longToken;
    protected TxExecutor executor;
    protected Web3j web3j;
    protected Chain platform;

    /**
     * config must be built first because the endpoint is read from it, and web3j must exist before
     * the TxExecutor that uses it.
     */
    public OplSdk(Chain platform, Credentials credentials, String marketId, boolean longToken) {
        this.config = new ConfigLoader(platform);
        this.platform = platform;
        this.marketId = marketId;
        this.longToken = longToken;
        this.web3j = Web3j.build(Web3Util.getHttpService(platform, config.getString("blockchain-endpoint")));
        this.executor = new TxExecutor(platform, credentials, web3j);
    }

    public String closeTrade(String closeHeldAmount, String minOrMaxAmount, int dex) throws Exception {
        // marketId is kept as a decimal string and parsed on each call; non-numeric text throws
        // NumberFormatException and a value wider than 16 bits is rejected by Uint16.
        Uint16 marketId = new Uint16(new BigInteger(this.marketId));
        Bool longToken = new Bool(this.longToken);
        Uint256 closeHeld = new Uint256(new BigInteger(closeHeldAmount));
        Uint256 minOrMax = new Uint256(new BigInteger(minOrMaxAmount));
        DynamicBytes dexData = Web3Util.intToDynamicBytes(dex);
        // Arguments are encoded by position, so this order must match the contract's parameter
        // list; no return values are decoded.
        Function closeTradeFunction = new Function(
                "closeTrade",
                Arrays.<Type>asList(marketId, longToken, closeHeld, minOrMax, dexData),
                Collections.emptyList());
        return execute(closeTradeFunction, config.get("address map").get("lever"));
    }

    /**
     * Amounts are decimal strings turned into uint256 values unchanged, with no decimal scaling
     * applied here.
     */
    public String marginTrade(boolean depositToken, String depositAmount, String borrowAmount, String minBuyAmount, int dex) throws Exception {
        Uint16 marketId = new Uint16(new BigInteger(this.marketId));
        Bool longToken = new Bool(this.longToken);
        Bool _depositToken = new Bool(depositToken);
        Uint256 _depositAmount = new Uint256(new BigInteger(depositAmount));
        Uint256 _borrowAmount = new Uint256(new BigInteger(borrowAmount));
        Uint256 _minBuyAmount = new Uint256(new BigInteger(minBuyAmount));
        DynamicBytes dexData = Web3Util.intToDynamicBytes(dex);
        Function marginTradeFunction = new Function(
                "marginTrade",
                Arrays.<Type>asList(marketId, longToken, _depositToken, _depositAmount, _borrowAmount, _minBuyAmount, dexData),
                Collections.emptyList());
        return execute(marginTradeFunction, config.get("address map").get("lever"));
    }

    public TransactionReceipt waitToMint(String txHash) {
        return executor.waitToMint(txHash);
    }

    /**
     * A fresh GasFeesStrategy is built from config on every call; keys must match the YAML
     * exactly, including the differing case of 'apikey' and 'apiKey', and a missing section ends
     * in a NullPointerException.
     */
    private String execute(Function func, String contractAddr) throws Exception {
        GasFeesStrategy feesStrategy = new GasFeesStrategy(config.get("block-native").get("apikey"),
                config.get("bscscan").get("apiKey"),
                config.getDouble("bscMaxGasPrice").floatValue(), web3j);
        // Up to three attempts (i = 1, 2, 3), and the gas price is fetched again on each one.
        for (int i = 1; i < 4; i++) {
            try {
                if (i > 1) {
                    logger.info("Retrying sending transaction...");
                }
                return executor.sendTx(func, feesStrategy.getFeesPrice(this.platform), contractAddr);
            } catch (TxExecutor.EstimateGasException egx) {
                logger.error("EstimateGas failed, exception=", egx);
                // Sleeps 30 s before giving up, then falls through to the same RuntimeException as
                // exhausted retries.
                TimeUnit.SECONDS.sleep(30);
                // a failed gas estimation is not retried
                break;
            } catch (Exception e) {
                // Linear backoff of 5, 10 then 15 seconds, so even the third failure sleeps 15 s
                // before the loop ends and the exception is thrown.
                int waitFor = 5 * i;
                logger.error("Error when trying to execute transaction, retry ({}/{}) after {} seconds", i, 3, waitFor, e);
                TimeUnit.SECONDS.sleep(waitFor);
            }
        }
        logger.error("Failed to execute transaction after {} retry", 3);
        throw new RuntimeException("Failed to execute transaction after 3 retry");
    }
}
