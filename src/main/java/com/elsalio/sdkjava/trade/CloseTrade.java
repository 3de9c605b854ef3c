/*
 * Builds the ABI call for a contract function named closeTrade from the market and side held by
 * the base Trade plus three caller strings, and sends it through Trade.execute.
 */
package com.elsalio.sdkjava.trade;

import com.elsalio.sdkjava.model.Chain;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint16;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;

public class CloseTrade extends Trade{
    private static final Logger logger = LoggerFactory.getLogger(CloseTrade.class);

    /**
     * All arguments go to Trade, which builds the client and the executor.
     */
    public CloseTrade(Chain platform, Credentials credentials, String marketId, boolean longToken){
        super(platform, credentials, marketId, longToken);
    }

    /**
     * Returns the transaction hash from Trade.execute. Any Exception is logged and thrown on to the
     * caller. That includes parse errors from getFunction and the RuntimeException thrown by
     * Trade.execute after its attempts run out.
     */
    public String execute(String closeHeldAmount, String minOrMaxAmount, String dexCallData) throws Exception {
        try {
            return super.execute(getFunction(closeHeldAmount, minOrMaxAmount, dexCallData));
        } catch (Exception e){
            logger.error("Error when execute close trade {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Amounts are base-10 integer strings, so non-numeric text throws NumberFormatException, and
     * web3j rejects values outside each type's range, such as a marketId above 65535 or a negative
     * amount.
     */
    public Function getFunction(String closeHeldAmount, String minOrMaxAmount, String dexCallData) {

        Uint16 marketId = new Uint16(new BigInteger(this.marketId));
        Bool longToken = new Bool(this.longToken);
        Uint256 closeHeld = new Uint256(new BigInteger(closeHeldAmount));
        Uint256 minOrMax = new Uint256(new BigInteger(minOrMaxAmount));

        // The characters of dexCallData are encoded with the platform default charset, so "0xab"
        // becomes 4 bytes.
        DynamicBytes dexData = new DynamicBytes(dexCallData.getBytes());

        // No output types are declared, since only the transaction hash comes back.
        return new Function("closeTrade",
                Arrays.<Type>asList(marketId, longToken, closeHeld, minOrMax, dexData),
                Collections.emptyList());
    }
}
