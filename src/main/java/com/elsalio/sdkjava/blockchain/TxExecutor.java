/*
 * Builds, signs and broadcasts smart-contract call transactions for one wallet on one chain, then
 * polls for their receipts. The nonce field is shared state: sendTx first loads it from the node,
 * getRawTransaction uses it both for the gas estimate and in the transaction it builds, and a
 * successful send adds one to it. A failed send caused by a stale nonce, or a receipt wait that
 * runs past txTimeout, reloads the nonce from the node. getRawTransaction depends on the nonce
 * having been loaded first, and sendTx does that load on every call.
 */
package com.elsalio.sdkjava.blockchain;

import com.elsalio.sdkjava.model.Chain;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.exceptions.MessageDecodingException;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Response;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.gas.DefaultGasProvider;
import org.web3j.utils.Numeric;

public class TxExecutor {
    private Credentials credential;
    /**
     * Nonce for the next transaction, read from the node in getNonce and advanced locally after a
     * successful send.
     */
    private long nonce;
    private final Web3j web3;
    private final long chainId;
    /**
     * Receipt wait limit in seconds, so 600 means waitToMint gives up after about ten minutes.
     */
    private int txTimeout = 600;
    /**
     * Poll interval in milliseconds, because waitToMint compares it with a millisecond duration
     * and passes it to Thread.sleep.
     */
    private final int blockTime;
    private Chain platform;
    private static final Logger logger = LoggerFactory.getLogger(TxExecutor.class);

    public TxExecutor(Chain platform, Credentials credential, Web3j web3) {
        this.platform = platform;
        this.chainId = platform.getChainId();
        this.blockTime = platform.getBlocktime();
        this.credential = credential;
        this.web3 = web3;
    }

    /**
     * The count at the LATEST block is the number of mined transactions from the address, which is
     * the next usable nonce; transactions still pending are not counted.
     */
    public int getNonce(Web3j web3, String walletAddr) throws IOException {
        EthGetTransactionCount send = web3.ethGetTransactionCount(walletAddr, DefaultBlockParameterName.LATEST).send();

        try {
            BigInteger transactionCount = send.getTransactionCount();
            return transactionCount.intValue();
        } catch (MessageDecodingException e) {
            // Logs the raw node result before rethrowing, because a decode failure means the
            // result was not a hex count.
            logger.error("Error when getting nonce, result={}", send.getResult());
            throw e;
        }
    }

    /**
     * Simulates the call with zero value and a cap of DefaultGasProvider.GAS_LIMIT; a node error
     * such as a revert becomes a checked EstimateGasException that carries the node's message and
     * data.
     */
    public EthEstimateGas estimateGas(Function function, BigInteger gasPrice, String account, String contractAddress,  BigInteger nonce) throws IOException, EstimateGasException {

        Transaction transaction = Transaction.createFunctionCallTransaction(
                account, nonce, gasPrice, DefaultGasProvider.GAS_LIMIT, contractAddress,
                BigInteger.ZERO, FunctionEncoder.encode(function)
        );

        EthEstimateGas estimateGas = web3.ethEstimateGas(transaction).send();

        if (estimateGas.hasError()) {
            Response.Error error = estimateGas.getError();
            throw new EstimateGasException("Failed to estimate gas, message = '" + error.getMessage() + "', data = " + error.getData());
        }
        logger.info("Estimated gas = {}", estimateGas.getAmountUsed());
        return estimateGas;
    }

    public RawTransaction getRawTransaction(Function func, GasFeesStrategy.GasFeesParams feesPrices, String contractAddr) throws IOException, EstimateGasException {
        BigInteger maxFeePerGas = BigInteger.valueOf(feesPrices.maxFeePerGas());

        // The nonce field is passed to the estimate, so it must already be set; sendTx sets it
        // just before calling this.
        EthEstimateGas ethEstimateGas = estimateGas(func, maxFeePerGas, credential.getAddress(), contractAddr, BigInteger.valueOf(nonce));

        // +80% gas limit over the estimate
        BigInteger gasLimit = ethEstimateGas.getAmountUsed()
                .multiply(BigInteger.valueOf(18))
                .divide(BigInteger.valueOf(10));

        RawTransaction transaction;

        // ETH and CRONOS get typed fee-market transactions with a priority fee and a max fee; BSC,
        // BSCDEV and KCC get legacy transactions that use maxFeePerGas as the single gas price; any
        // other chain throws.
        switch (platform) {
            case ETH, CRONOS -> transaction = RawTransaction.createTransaction(
                    chainId, BigInteger.valueOf(nonce),
                    gasLimit,
                    contractAddr, BigInteger.ZERO, FunctionEncoder.encode(func),
                    BigInteger.valueOf(feesPrices.maxPriorityFeePerGas()),
                    maxFeePerGas
            );

            case BSC, BSCDEV, KCC -> transaction = RawTransaction.createTransaction(
                    BigInteger.valueOf(nonce),
                    maxFeePerGas,
                    gasLimit,
                    contractAddr, FunctionEncoder.encode(func));

            default -> throw new RuntimeException("No transaction create method for chain " + platform);
        }

        return transaction;
    }

    /**
     * Shortens an address for logs to its last six characters, for example "0x1234abcdef" becomes
     * "..abcdef"; null passes through.
     */
    public static String s(String address) {
        return address != null ? ".." + address.substring(address.length() - 6) : address;
    }

    public String sendTx(Function func, GasFeesStrategy.GasFeesParams feesPrices, String contractAddr) throws IOException, EstimateGasException {
        // Each call reloads the nonce from the node, so the local increment at the end only lasts
        // until the next call or reset.
        nonce = getNonce(web3, credential.getAddress());

        logger.info("sendTx chainId={} feesPrices={}, wallet={}", chainId, feesPrices.toString(), credential.getAddress());
        RawTransaction tx = getRawTransaction(func, feesPrices, contractAddr);

        logger.info("Sending Web3 {} Tx for model with chainId={} wallet={} nonce={}, gasLimit={}, maxPriorityFeePerGas={}, maxFeePerGas={}",
                func.getName(),
                chainId,
                s(credential.getAddress()),
                nonce, tx.getGasLimit(), feesPrices.maxPriorityFeePerGas(), feesPrices.maxFeePerGas());

        // Signing with chainId ties the transaction to this chain so it cannot be replayed on
        // another one.
        byte[] signedMessage = TransactionEncoder.signMessage(tx, chainId, credential);
        String hexValue = Numeric.toHexString(signedMessage);
        EthSendTransaction executedTx = web3.ethSendRawTransaction(hexValue).send();

        if (executedTx.hasError()) {
            String errorMsg = executedTx.getError().getMessage();

            logger.error("Failed to send Tx {}", errorMsg);
            // Different nodes report a stale nonce with these three messages; the nonce is
            // reloaded before throwing so that a retry by the caller uses the node's current
            // count.
            if (errorMsg.contains("the tx doesn't have the correct nonce") || errorMsg.contains("Transaction nonce is too low. Try incrementing the nonce.") || errorMsg.contains("nonce too low")) {
                resetNonce();
                throw new RuntimeException("Incorrect Nonce");
            } else {
                throw new RuntimeException(errorMsg);
            }
        }
        logger.info("Transaction sent to network, txHash={}", executedTx.getTransactionHash());
        // Advances the local nonce so that it matches the transaction just accepted into the pool.
        nonce += 1;
        return executedTx.getTransactionHash();
    }

    private long elapsed(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Polls for the receipt and returns it only on success status. A failed status, an
     * IllegalStateException, an interrupt or more than txTimeout seconds ends in RuntimeException;
     * other exceptions are logged and polling goes on.
     */
    public TransactionReceipt waitToMint(String txHash) {
        long start = System.currentTimeMillis();
        EthGetTransactionReceipt receipt = null;
        while (true) {
            logger.debug("Getting tx result for {}", txHash);
            Instant batchStart = Instant.now();
            try {
                receipt = web3.ethGetTransactionReceipt(txHash).send();
                // A null result means the transaction has not been mined yet, so polling
                // continues.
                if (receipt.getResult() != null) {
                    TransactionReceipt receiptResult = receipt.getResult();
                    if (receiptResult.isStatusOK()) {
                        logger.info("Tx SUCCEED [{}], gasUsed={}, took {}ms", txHash, receiptResult.getGasUsed(), elapsed(start));
                        return receiptResult;
                    } else {
                        logger.error("Tx FAILED [{}], gasUsed={}, took {}ms", txHash, receiptResult.getGasUsed(), elapsed(start));
                        break;
                    }
                }
            } catch (IllegalStateException e) {
                logger.error("Error when getting tx receipt {}", e);
                break;
            } catch (Exception e) {
                logger.error("Error when getting tx receipt {}", e);
            }
            // Whole seconds, truncated, and the limit is exceeded only when elapsed is greater
            // than txTimeout; at 600.9 s elapsed is 600, which is not greater than 600, so one
            // more poll runs.
            long elapsed = (System.currentTimeMillis() - start) / 1000;
            logger.info("No result available for tx {}, timing out in {} seconds", txHash, Math.max(txTimeout - elapsed, 0));
            if (elapsed > txTimeout) {
                try {
                    // After a timeout the nonce is reloaded so that the next send does not build
                    // on a transaction that may never be mined.
                    resetNonce();
                } catch (IOException e) {
                    logger.error("reset nonce with error", e);
                }
                break;
            }
            Instant batchEnd = Instant.now();
            try {
                // Sleeps only for what is left of one block time, so with blockTime 3000 and a
                // request that took 800 ms it waits 2200 ms; a request slower than blockTime polls
                // again at once.
                long duration = batchStart.until(batchEnd, ChronoUnit.MILLIS);
                if (duration < blockTime) {
                    long waitForInterval = blockTime - duration;
                    logger.debug("Wait for interval {} ms", waitForInterval);
                    Thread.sleep(waitForInterval);
                }
            } catch (InterruptedException e) {
                logger.error("Error when waiting", e);
                // Restores the interrupt flag so that callers further up can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new RuntimeException("Tx Failed");
    }

    private void resetNonce() throws IOException {
        long old = nonce;
        nonce = getNonce(web3, credential.getAddress());
        logger.info("Resetting nonce old={}, new={}", old, nonce);
    }

    /**
     * A checked exception with a package-private constructor, so only code in this package creates
     * it.
     */
    public static class EstimateGasException extends Exception {
        EstimateGasException(String message) {
            super(message);
        }
    }

}
