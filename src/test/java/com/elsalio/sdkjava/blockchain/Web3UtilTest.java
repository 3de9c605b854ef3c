/*
 * Unit checks of DexName and the Web3Util conversions, mostly without a node. Only the last test
 * starts its own FakeHost, to read a balance over both HTTP and WebSocket.
 */
package com.elsalio.sdkjava.blockchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsalio.sdkjava.FakeHost;
import com.elsalio.sdkjava.model.Chain;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.EventValues;
import org.web3j.abi.TypeEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.websocket.WebSocketService;
import org.web3j.utils.Numeric;

class Web3UtilTest {

    @Test
    void dexCodesAndTheirDexDataRoundTrip() {
        assertEquals(DexName.PANCAKEV2, DexName.toDexName(3));
        // the first of the three Uniswap V3 pools with code 2, then the pool of the fee below 2^25
        assertEquals(DexName.UNIV3_10000, DexName.toDexName(2));
        assertEquals(DexName.UNIV3_500, DexName.toDexName(33554432 + 500));
        // A code with no DexName throws instead of returning null.
        assertThrows(NoSuchElementException.class, () -> DexName.toDexName(6));
        // getFirstDex takes the first code of a comma-separated list.
        assertEquals(3, DexName.getFirstDex("3,1"));

        assertEquals("0300000002", Numeric.toHexStringNoPrefix(Web3Util.intToDynamicBytes(3).getValue()));
        for (int dex : new int[] {3, 255, 33557432}) {
            // Encoding and then decoding must give back the same int, from small codes up to
            // 33557432, which is above 2^25.
            assertEquals(dex, Web3Util.bytesType2DexName(Web3Util.intToDynamicBytes(dex)));
        }
    }

    @Test
    void valuesConvert() {
        // 1500 at 3 decimals is 1.5.
        assertEquals(new BigDecimal("1.5"), Web3Util.wei2Eth(new BigDecimal(1500), 3));
        // 1234567000000000000 at 18 decimals is 1.234567, which is kept to five places as 1.23457.
        assertEquals(new BigDecimal("1.23457"), Web3Util._18dc(new BigInteger("1234567000000000000")));
        // Upper-case hex with no 0x prefix.
        assertEquals("0AFF", Web3Util.bytes2HexString(new byte[] {0x0A, (byte) 0xFF}));
        // s() shortens the value to ".." followed by its last six characters.
        assertEquals("..123456", Web3Util.s("0xabcdef123456"));
        assertEquals(FakeHost.LEVER, Web3Util.addressType2Str(new Address(FakeHost.LEVER)));
        assertEquals(BigInteger.TEN, Web3Util.uintType2BigInteger(new Uint256(10)));
        assertEquals(BigDecimal.TEN, Web3Util.uintType2BigDecimal(new Uint256(10)));
        assertEquals(true, Web3Util.boolType2boolean(new Bool(true)));
    }

    @Test
    void eventParametersComeFromTheTopicsAndTheData() {
        Event event = new Event("Trade", List.of(new TypeReference<Address>(true) { }, new TypeReference<Uint256>() { }));
        Log log = new Log();
        // The first topic is the event signature, the indexed address sits in the second topic,
        // and the uint sits in the data.
        log.setTopics(List.of(EventEncoder.encode(event), "0x" + TypeEncoder.encode(new Address(FakeHost.LEVER))));
        log.setData("0x" + TypeEncoder.encode(new Uint256(42)));

        EventValues values = Web3Util.extractEventParameters(event, log);
        assertEquals(FakeHost.LEVER, values.getIndexedValues().get(0).getValue());
        assertEquals(BigInteger.valueOf(42), values.getNonIndexedValues().get(0).getValue());

        log.setTopics(List.of(EventEncoder.encode(new Event("Other", List.of()))));
        // A log whose first topic is another event's signature yields null, not an exception.
        assertNull(Web3Util.extractEventParameters(event, log));
    }

    @Test
    void theBalanceIsReadOverHttpAndWebSocket() throws Exception {
        // This class registers no FakeHost, so the test opens one itself and closes it when the
        // block ends.
        try (FakeHost host = new FakeHost()) {
            String endpoint = "localhost:" + FakeHost.PORT;
            Web3j http = Web3j.build(Web3Util.getHttpService(Chain.ETH, "http://" + endpoint));
            // The host's default balance, 0x1bc16d674ec80000 wei, is 2 × 10^18 wei, which is 2
            // ether.
            assertEquals(new BigDecimal(2), Web3Util.getWalletBalance(http, FakeHost.LEVER));

            WebSocketService webSocket = Web3Util.getWebSocketService("ws://" + endpoint);
            assertEquals(new BigDecimal(2), Web3Util.getWalletBalance(Web3j.build(webSocket), FakeHost.LEVER));
            webSocket.close();
            // One eth_getBalance call arrived for each of the two transports.
            assertEquals(2, host.params("eth_getBalance").size());
        }
    }
}
