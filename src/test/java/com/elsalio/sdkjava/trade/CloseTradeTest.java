/*
 * Sends CloseTrade.execute through a FakeHost and decodes the raw transaction the host received. A
 * market id that is not a number must fail before anything is sent.
 */
package com.elsalio.sdkjava.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsalio.sdkjava.FakeHost;
import com.elsalio.sdkjava.model.Chain;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.generated.Uint16;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

class CloseTradeTest {
    @RegisterExtension
    final FakeHost host = new FakeHost();

    @Test
    void executeSendsCloseTradeToTheLeverAndWaitToMintReturnsItsReceipt() throws Exception {
        CloseTrade trade = new CloseTrade(Chain.KCC, FakeHost.CREDENTIALS, "7", true);
        // Unlike OplSdk.closeTrade, which takes an int, execute takes its dex data as a string,
        // and the encoded call carries that string's bytes as they are.
        String hash = trade.execute("1000", "900", "ab");

        String raw = host.sentRaw(0);
        assertEquals(Hash.sha3(raw), hash);
        RawTransaction tx = TransactionDecoder.decode(raw);
        assertEquals(FakeHost.LEVER, tx.getTo());
        // The constructor's true becomes the Bool after market id 7.
        assertEquals(FakeHost.encoded("closeTrade", new Uint16(7), new Bool(true), new Uint256(1000),
                new Uint256(900), new DynamicBytes("ab".getBytes())), Numeric.prependHexPrefix(tx.getData()));
        assertTrue(trade.waitToMint(hash).isStatusOK());
    }

    @Test
    void executeLogsAndThrowsItsErrors() {
        CloseTrade trade = new CloseTrade(Chain.KCC, FakeHost.CREDENTIALS, "not a number", true);
        assertThrows(NumberFormatException.class, () -> trade.execute("1000", "900", "ab"));
        // Parsing the market id fails before any eth_sendRawTransaction, so the host records none.
        assertEquals(List.of(), host.params("eth_sendRawTransaction"));
    }
}
