/*
 * Static helpers for web3j work. They convert decoded ABI Types into Java values, build and read
 * the dex-data byte field, scale token amounts from raw integers, decode event logs into indexed
 * and non-indexed values, and open HTTP or WebSocket node connections. No state is kept apart from
 * a logger, so any method can be called on its own.
 */
package com.elsalio.sdkjava.blockchain;

import com.elsalio.sdkjava.model.Chain;

import io.reactivex.internal.functions.ObjectHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.EventValues;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.websocket.WebSocketService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

public class Web3Util {
    public static final int DECIMALS_DEFAULT = 18;
    private static final Logger logger = LoggerFactory.getLogger(Web3Util.class);

    // Builds the dex data bytes from the dex code with a fixed suffix
    public static DynamicBytes intToDynamicBytes(int dex) {
        if (dex < 255) {
            // Appends a fixed suffix to the code's hex; dex 16 gives "10"+"00000002", which is
            // five bytes 0x10 0x00 0x00 0x00 0x02.
            return new DynamicBytes(Numeric.hexStringToByteArray(Integer.toHexString(dex) + "00000002"));
        } else {
            return new DynamicBytes(Numeric.hexStringToByteArray(Integer.toHexString(dex) + "02"));
        }
    }

    public static String addressType2Str(Type type) {
        return (String) type.getValue();
    }

    public static BigInteger uintType2BigInteger(Type type) {
        return (BigInteger) type.getValue();
    }

    public static int bytesType2DexName(Type type) {
        // An empty byte array throws ArrayIndexOutOfBoundsException at dexData[0].
        byte[] dexData = ((DynamicBytes) type).getValue();
        logger.info("dexData bytes length {}", dexData.length);
        byte[] dexName = new byte[1];
        dexName[0] = dexData[0];
        String dexData0HexStr = Web3Util.bytes2HexString(dexName);
        // The first byte is read as unsigned, 0 to 255, via bytes2HexString; data shorter than
        // four bytes returns only this value.
        int dexNameInt = Integer.parseInt(dexData0HexStr, 16);
        if (dexData.length < 4) {
            return dexNameInt;
        }

        if (dexNameInt == DexName.UNIV3_3000.getCode()) {
            // UNIV3
            String dexData3HexStr = Web3Util.bytes2HexString(Arrays.copyOfRange(dexData, 0, 4));
            // When the first byte matches the UNIV3_3000 code, the first four bytes are read as
            // one big-endian unsigned number instead of the single byte.
            return Integer.parseInt(dexData3HexStr, 16);
        } else {
            return dexNameInt;
        }
    }

    public static BigDecimal uintType2BigDecimal(Type type) {
        return new BigDecimal((BigInteger) type.getValue());
    }

    public static Boolean boolType2boolean(Type type) {
        return (Boolean) type.getValue();
    }

    // wei -> eth
    public static BigDecimal wei2Eth(BigDecimal wei, int decimals) {
        // Division by a power of ten always terminates, so the result is exact; wei
        // 1500000000000000000 with 18 decimals gives 1.5.
        return wei.divide(BigDecimal.TEN.pow(decimals));
    }

    public static String bytes2HexString(byte[] b) {
        StringBuilder ret = new StringBuilder();
        for (byte value : b) {
            // Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes "FF" and 10 is
            // padded to "0A".
            String hex = Integer.toHexString(value & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase());
        }
        return ret.toString();
    }

    public static <K extends Type> TypeReference getTypeReference(boolean isIndexed) {
        return new TypeReference<K>(isIndexed) {
        };
    }

    public static HttpService getHttpService(Chain chain, String endPoint) {
        ObjectHelper.requireNonNull(endPoint, "endPoint can't be null");
        // Connect timeout 30 s and read timeout 60 s; chain is used only in the log line.
        HttpService httpService = new HttpService(endPoint, HttpService.getOkHttpClientBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build());
        logger.info("Connecting {} Web3 node via Http, endpoint = {}", chain, endPoint);
        return httpService;
    }

    public static WebSocketService getWebSocketService(String endPoint) {
        ObjectHelper.requireNonNull(endPoint, "endPoint can't be null");
        WebSocketService wss = null;
        try {
            wss = new WebSocketService(endPoint, false);
            logger.info("Connecting Web3 via WebSocket, endpoint = {}", endPoint);
            // Any failure in creating or connecting ends the process with exit status 1, so a
            // caller never receives an unconnected service.
            wss.connect();
        } catch (Exception e) {
            logger.error("Error while connecting to WSS service", e);
            System.exit(1);
        }
        return wss;
    }


    public static EventValues extractEventParameters(Event event, Log log) {

        List<String> topics = log.getTopics();

        String encodedEventSignature = EventEncoder.encode(event);
        // Returns null when the log has no topics or when its first topic is not this event's
        // signature hash, which means the log came from some other event.
        if (topics == null || topics.size() == 0 || !topics.get(0).equals(encodedEventSignature)) {
            return null;
        } else {
            List<Type> indexedValues = new ArrayList<>();
            List<Type> nonIndexedValues = FunctionReturnDecoder.decode(
                    log.getData(), event.getNonIndexedParameters());

            List<TypeReference<Type>> indexedParameters = event.getIndexedParameters();
            for (int i = 0; i < indexedParameters.size(); i++) {
                // Topic 0 holds the signature, so indexed parameter i is stored in topic i+1.
                Type value = FunctionReturnDecoder.decodeIndexedValue(
                        topics.get(i+1), indexedParameters.get(i));
                indexedValues.add(value);
            }
            return new EventValues(indexedValues, nonIndexedValues);
        }
    }

    public static BigDecimal _18dc(BigInteger uint256) {
        // 10^18 is exact as a double, so 2500000000000000000 gives 2.5, rounded to MathUtil.mc6.
        return new BigDecimal(uint256).divide(BigDecimal.valueOf(Math.pow(10, DECIMALS_DEFAULT)), MathUtil.mc6);
    }

    public static String s(String address) {
        return address != null ? ".." + address.substring(address.length() - 6) : address;
    }

    public static BigDecimal getWalletBalance(Web3j web3, String address) throws IOException {
        EthGetBalance balance = web3.ethGetBalance(address,
                DefaultBlockParameterName.LATEST).send();
        // The node returns the balance in wei, and converting to ETHER divides it by 10^18.
        return Convert.fromWei(balance.getBalance().toString(), Convert.Unit.ETHER);
    }
}
