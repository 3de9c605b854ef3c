/*
 * Drives OplSdk and TxExecutor against a FakeHost registered for each test, decoding every signed
 * raw transaction the host recorded to check its recipient, nonce, gas, fees and call data. The
 * host's defaults fix the expected numbers: nonce 0x5, a gas estimate of 0x186a0 (100000), an
 * eth_gasPrice of 0x77359400 (2 gwei) and a receipt with status 0x1. Further tests queue node
 * errors to check that a stale nonce is retried and that any other error is passed through.
 */
package com.elsalio.sdkjava.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsalio.sdkjava.FakeHost;
import com.elsalio.sdkjava.blockchain.GasFeesStrategy;
import com.elsalio.sdkjava.blockchain.TxExecutor;
import com.elsalio.sdkjava.model.Chain;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint16;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.crypto.transaction.type.Transaction1559;
import org.web3j.crypto.transaction.type.TransactionType;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

class OplSdkTest {
    @RegisterExtension
    final FakeHost host = new FakeHost();

    /**
     * The index counts eth_sendRawTransaction calls in order, so 1 is the resend after a failed
     * first send.
     */
    SignedRawTransaction sent(int index) {
        return (SignedRawTransaction) TransactionDecoder.decode(host.sentRaw(index));
    }

    @ParameterizedTest
    @EnumSource(Chain.class)
    void marginTradeSignsTheCallWithTheChainsFeesAndSendsItToTheLever(Chain chain) throws Exception {
        String hash = new OplSdk(chain, FakeHost.CREDENTIALS, "7", true).marginTrade(false, "1000", "2000", "1500", 3);

        SignedRawTransaction tx = sent(0);
        // The returned hash must be the Keccak hash of the raw transaction, which is also what
        // FakeHost answers with.
        assertEquals(Hash.sha3(host.sentRaw(0)), hash);
        assertEquals(FakeHost.LEVER, tx.getTo());
        assertEquals(FakeHost.CREDENTIALS.getAddress(), tx.getFrom());
        assertEquals(BigInteger.valueOf(5), tx.getNonce());
        // The node estimates 100000 gas, and the signed transaction is expected to carry 180000.
        assertEquals(BigInteger.valueOf(180000), tx.getGasLimit());
        // The constructor's true is encoded as the first Bool after market id 7, and marginTrade's
        // own false as the second. The last argument, 3, becomes the dex bytes that
        // Web3Util.intToDynamicBytes(3) gives.
        assertEquals(FakeHost.encoded("marginTrade", new Uint16(7), new Bool(true), new Bool(false), new Uint256(1000),
                        new Uint256(2000), new Uint256(1500), new DynamicBytes(Numeric.hexStringToByteArray("0300000002"))),
                Numeric.prependHexPrefix(tx.getData()));
        long gwei = 1_000_000_000L;
        switch (chain) {
            // BscScan: min(1.5 x propose 5, fast 10) + 1 gwei; KCC: the node's eth_gasPrice
            case BSC, BSCDEV, KCC -> {
                assertEquals(TransactionType.LEGACY, tx.getType());
                assertEquals(chain.getChainId(), tx.getChainId());
                assertEquals(BigInteger.valueOf(chain == Chain.KCC ? 2 * gwei : 8_500_000_000L), tx.getGasPrice());
            }
            // BlockNative's first estimate in whole gwei; CRONOS: the node's eth_gasPrice
            case ETH, CRONOS -> {
                Transaction1559 feeMarket = (Transaction1559) tx.getTransaction();
                assertEquals(TransactionType.EIP1559, tx.getType());
                assertEquals(chain.getChainId(), feeMarket.getChainId());
                // BlockNative's priority fee of 2.7 is cut to 2 gwei. CRONOS also expects 2 gwei,
                // the node's price, for both fees.
                assertEquals(BigInteger.valueOf(2 * gwei), feeMarket.getMaxPriorityFeePerGas());
                assertEquals(BigInteger.valueOf((chain == Chain.ETH ? 40 : 2) * gwei), feeMarket.getMaxFeePerGas());
            }
        }
    }

    @Test
    void closeTradeSendsTheCloseCallAndWaitToMintReturnsItsReceipt() throws Exception {
        OplSdk sdk = new OplSdk(Chain.ETH, FakeHost.CREDENTIALS, "7", false);
        // The constructor's false shows up as the one Bool in the encoded closeTrade call, which
        // has no second flag.
        String hash = sdk.closeTrade("1000", "900", 33557432);

        assertEquals(FakeHost.encoded("closeTrade", new Uint16(7), new Bool(false), new Uint256(1000), new Uint256(900),
                        new DynamicBytes(Numeric.hexStringToByteArray("02000bb802"))),
                Numeric.prependHexPrefix(sent(0).getData()));
        // waitToMint must ask the node for the receipt of exactly the hash that closeTrade
        // returned.
        assertTrue(sdk.waitToMint(hash).isStatusOK());
        assertEquals(hash, host.params("eth_getTransactionReceipt").get(0).getString(0));
    }

    @Test
    void waitToMintThrowsOnAFailedReceipt() {
        host.always("eth_getTransactionReceipt", new JSONObject().put("status", "0x0").put("gasUsed", "0x5208"));
        OplSdk sdk = new OplSdk(Chain.BSC, FakeHost.CREDENTIALS, "7", true);
        // A receipt with status 0x0 makes waitToMint throw, even for an arbitrary hash.
        assertThrows(RuntimeException.class, () -> sdk.waitToMint("0x01"));
    }

    @Test
    void aStaleNonceIsReReadAndTheTradeSentAgain() throws Exception {
        // Only the first send gets the "nonce too low" error. Later sends fall back to the host's
        // default answer, the transaction's own hash.
        host.once("eth_sendRawTransaction", new FakeHost.Failure("nonce too low"));
        host.once("eth_getTransactionCount", "0x5", "0x6", "0x6");

        String hash = new OplSdk(Chain.BSC, FakeHost.CREDENTIALS, "7", true).marginTrade(true, "1", "1", "1", 1);

        // read for the first attempt, re-read on the error, read for the second attempt
        assertEquals(3, host.params("eth_getTransactionCount").size());
        // The resent transaction carries the re-read nonce 6, and its hash is returned, not the
        // first one's.
        assertEquals(BigInteger.valueOf(6), sent(1).getNonce());
        assertEquals(Hash.sha3(host.sentRaw(1)), hash);
    }

    @Test
    void otherNodeErrorsAreThrownWithTheNodesMessage() {
        host.always("eth_sendRawTransaction", new FakeHost.Failure("insufficient funds"));
        Web3j web3j = Web3j.build(new HttpService("http://localhost:" + FakeHost.PORT));
        TxExecutor executor = new TxExecutor(Chain.KCC, FakeHost.CREDENTIALS, web3j);
        GasFeesStrategy.GasFeesParams fees = new GasFeesStrategy.GasFeesParams(1, 1, 1);

        RuntimeException error = assertThrows(RuntimeException.class,
                () -> executor.sendTx(new Function("closeTrade", List.of(), List.of()), fees, FakeHost.LEVER));
        assertEquals("insufficient funds", error.getMessage());
        // A single nonce read shows that an error other than a stale nonce is not retried, and its
        // message reaches the caller unchanged.
        assertEquals(1, host.params("eth_getTransactionCount").size());
    }
}
