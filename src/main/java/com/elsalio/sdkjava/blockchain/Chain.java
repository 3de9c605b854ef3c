/*
 * Enumerates the supported chains and maps each one to a numeric chain ID, an RPC URL, a classpath
 * config file name and a block time shared by all of them. getChain parses a chain back from a
 * string key.
 */
package com.elsalio.sdkjava.blockchain;

public enum Chain {
    BSC,
    ETH,
    KCC,
    CRONOS;

    /**
     * Matches substrings case-sensitively in the order shown, so a key holding both "bsc" and
     * "eth" yields BSC; lowerCase() output round-trips, e.g. "cronos" gives CRONOS.
     */
    public static Chain getChain(String key) {
        if (key.contains("bnb") || key.contains("bsc")) {
            return BSC;
        } else if (key.contains("eth")) {
            return ETH;
        } else if (key.contains("kcc")) {
            return KCC;
        } else if (key.contains("cronos")) {
            return CRONOS;
        } else {
            throw new RuntimeException("Unknown url " + key);
        }
    }

    public long getChainId() {
        return switch (this) {
            case BSC -> 56L;
            case ETH -> 1L;
            case KCC -> 321L;
            case CRONOS -> 25L;
            default -> throw new RuntimeException("Chain ID not implemented for " + this);
        };
    }

    /**
     * Returns the same IDs as getChainId.
     */
    public long get() {
        return switch (this) {
            case BSC -> 56L;
            case ETH -> 1L;
            case KCC -> 321L;
            case CRONOS -> 25L;
            default -> throw new RuntimeException("Chain ID not implemented for " + this);
        };
    }

    /**
     * Every constant has a case, so the trailing throw is reached only if a constant is added
     * without one.
     */
    public String getChainRpc() {
        switch (this) {
            case BSC:
                return "https://bscrpc.com";
            case ETH:
                return "https://mainnet.infura.io/v3/<INFURA_PROJECT_ID>";
            case KCC:
                return "https://rpc-mainnet.kcc.network";
            case CRONOS:
                return "https://cro.getblock.io/mainnet/?api_key=<GETBLOCK_API_KEY>";
        }
        throw new RuntimeException("Rpc not found for " + this);
    }

    /**
     * YAML resource names on the classpath, one per chain.
     */
    public String getConfig() {
        switch (this) {
            case BSC:
                return "application.bsc.yml";
            case ETH:
                return "application.eth.yml";
            case KCC:
                return "application.kcc.yml";
            case CRONOS:
                return "application.cronos.yml";
        }
        throw new RuntimeException("Config not found for " + this);
    }

    /**
     * Same value for every chain.
     */
    public int getBlocktime() {
        return 15000;
    }

    public String lowerCase() {
        return this.toString().toLowerCase();
    }
}
