/*
 * Checks each Chain constant's id and the settings ConfigLoader reads for it from the test
 * classpath, then how both Chain enums map a node URL to a constant by the text it contains. Every
 * chain's test settings point at FakeHost's port and lever address, with empty oracle keys and a
 * BSC gas cap of 10.0.
 */
package com.elsalio.sdkjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsalio.sdkjava.model.Chain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ChainSettingsTest {

    @ParameterizedTest
    @CsvSource({"BSC, 56", "BSCDEV, 56", "ETH, 1", "KCC, 321", "CRONOS, 25"})
    void everyChainHasItsIdAndItsSettingsOnTheClasspath(Chain chain, long chainId) {
        // BSCDEV shares BSC's id 56, so the id alone cannot tell the two apart, and get() must
        // agree with getChainId().
        assertEquals(chainId, chain.getChainId());
        assertEquals(chainId, chain.get());

        ConfigLoader config = new ConfigLoader(chain);
        assertEquals("http://localhost:" + FakeHost.PORT, config.getString("blockchain-endpoint"));
        assertEquals(FakeHost.LEVER, config.get("address map").get("lever"));
        assertEquals("", config.get("block-native").get("apikey"));
        assertEquals("", config.get("bscscan").get("apiKey"));
        assertEquals(10.0, config.getDouble("bscMaxGasPrice"));
    }

    @Test
    void getChainTakesTheFirstMatchInItsOrderOnBothEnums() {
        // "bscdev" is tried before "bsc", and BSC before ETH
        assertEquals(Chain.BSCDEV, Chain.getChain("https://bscdev.node"));
        assertEquals(Chain.BSC, Chain.getChain("https://bsc.node"));
        assertEquals(Chain.BSC, Chain.getChain("https://bnb-eth.node"));
        assertEquals(Chain.ETH, Chain.getChain("https://eth-kcc.node"));
        assertEquals(Chain.KCC, Chain.getChain("https://kcc-cronos.node"));
        assertEquals(Chain.CRONOS, Chain.getChain("https://cronos.node"));
        // A URL that matches no constant throws instead of returning null.
        assertThrows(RuntimeException.class, () -> Chain.getChain("https://polygon.node"));

        // The blockchain package's own Chain enum is held to the same order and the same failure.
        assertEquals(com.elsalio.sdkjava.blockchain.Chain.BSC,
                com.elsalio.sdkjava.blockchain.Chain.getChain("https://bnb-eth.node"));
        assertEquals(com.elsalio.sdkjava.blockchain.Chain.CRONOS,
                com.elsalio.sdkjava.blockchain.Chain.getChain("https://cronos.node"));
        assertThrows(RuntimeException.class,
                () -> com.elsalio.sdkjava.blockchain.Chain.getChain("https://polygon.node"));
    }
}
