/*
 * Checks GasFeesStrategy's fee choice for each chain against FakeHost's oracle answers, using
 * empty API keys and a 10 gwei maximum. It also covers the fallbacks and the short cache. A new
 * strategy for each case keeps one answer's cache from hiding the next.
 */
package com.elsalio.sdkjava.blockchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsalio.sdkjava.FakeHost;
import com.elsalio.sdkjava.model.Chain;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;

class GasFeesStrategyTest {
    static final long GWEI = 1_000_000_000L;

    @RegisterExtension
    final FakeHost host = new FakeHost();

    static GasFeesStrategy strategy() {
        return new GasFeesStrategy("", "", 10.0f, Web3j.build(new HttpService("http://localhost:" + FakeHost.PORT)));
    }

    static GasFeesStrategy.GasFeesParams legacy(long wei) {
        // Legacy fees set all three fields to the same wei value.
        return new GasFeesStrategy.GasFeesParams(wei, wei, wei);
    }

    @Test
    void bscTakesFastWhenLowerThenTheMaximumThenAddsOneGwei() throws IOException {
        host.gasOracle = "{\"result\":{\"ProposeGasPrice\":\"5\",\"FastGasPrice\":\"6\"}}";
        // min(1.5 × 5, fast 6) is 6, and adding 1 gives 7 gwei.
        assertEquals(legacy(7 * GWEI), strategy().getFeesPrice(Chain.BSC));

        host.gasOracle = "{\"result\":{\"ProposeGasPrice\":\"10\",\"FastGasPrice\":\"20\"}}";
        // Both 1.5 × 10 = 15 and fast 20 exceed the 10 gwei maximum, so the expected result is
        // that maximum plus 1 gwei.
        assertEquals(legacy(11 * GWEI), strategy().getFeesPrice(Chain.BSCDEV));
    }

    @Test
    void aFailedSourceGivesBscItsDefaultAndTheNodeChainsOneGweiButEthItsError() throws IOException {
        // Null bodies make FakeHost answer both oracle paths with status 500.
        host.gasOracle = null;
        host.blockPrices = null;
        host.always("eth_gasPrice", new FakeHost.Failure("unavailable"));

        // failures are not cached, so one strategy serves the three
        GasFeesStrategy strategy = strategy();
        assertEquals(legacy(6_500_000_000L), strategy.getFeesPrice(Chain.BSC));
        assertEquals(legacy(GWEI), strategy.getFeesPrice(Chain.CRONOS));
        assertThrows(IOException.class, () -> strategy.getFeesPrice(Chain.ETH));
    }

    @Test
    void oneResultIsCachedForFiveSecondsWhateverTheChain() throws IOException {
        GasFeesStrategy strategy = strategy();
        GasFeesStrategy.GasFeesParams bsc = strategy.getFeesPrice(Chain.BSC);
        assertEquals(bsc, strategy.getFeesPrice(Chain.ETH));
        assertEquals(bsc, strategy.getFeesPrice(Chain.KCC));
        assertEquals(1, host.oracleRequests);
        // The ETH and KCC results come from the BSC call's cache, so neither the oracle nor the
        // node is asked again.
        assertEquals(0, host.params("eth_gasPrice").size());
    }
}
