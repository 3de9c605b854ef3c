/*
 * Names the supported networks, gives each its chain ID, RPC endpoint URL and YAML config file
 * name, and picks a network from substrings of a URL. Each per-network method switches on the
 * constant and throws a RuntimeException from its default branch.
 */
package com.elsalio.sdkjava.model;

/**
 * Enum of supported chain
 */
public enum Chain {
    BSC, ETH, KCC, CRONOS, BSCDEV;

    /**
     * Tests run in order and the first match wins, so "bscdev" is checked before "bsc", which it
     * contains, and a string holding both "bsc" and "eth" yields BSC. Matching is case-sensitive,
     * and a null url throws NullPointerException.
     */
    public static Chain getChain(String url){
        if(url.contains("bscdev")){
            return Chain.BSCDEV;
        }
        if(url.contains("bnb") || url.contains("bsc")) {
            return Chain.BSC;
        }
        if(url.contains("eth")) {
            return Chain.ETH;
        }
        if(url.contains("kcc")){
            return Chain.KCC;
        }
        if(url.contains("cronos")){
            return Chain.CRONOS;
        }
        throw new RuntimeException("Unknown url " + url);
    }

    /**
     * BSCDEV shares BSC's ID of 56.
     */
    public long getChainId(){
        switch (this){
            case ETH: return 1;
            case BSC:
            case BSCDEV:
                return 56;
            case KCC: return 321;
            case CRONOS: return 25;
            default: throw new RuntimeException("Chain ID not implemented for "+ this);
        }
    }

    /**
     * Returns the same numbers as getChainId.
     */
    public long get(){
        switch (this){
            case ETH: return 1;
            case BSC:
            case BSCDEV:
                return 56;
            case KCC: return 321;
            case CRONOS: return 25;
            default: throw new RuntimeException("Chain ID not implemented for "+ this);
        }
    }

    /**
     * BSC and BSCDEV use the same endpoint.
     */
    public String getChainRpc(){
        switch (this){
            case ETH: return "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID";
            case BSC:
                return  "https://bscrpc.com";
            case BSCDEV:
                return "https://bscrpc.com";
            case KCC:
                return "https://rpc-mainnet.kcc.network";
            case CRONOS:
                return "https://cro.getblock.io/mainnet/?api_key=YOUR_GETBLOCK_API_KEY";
            default: throw new RuntimeException("Rpc not found for "+this);
        }
    }

    public String getConfig(){
        switch (this){
            case ETH: return "application.eth.yml";
            case BSC:
                return  "application.bsc.yml";
            case BSCDEV:
                return "application.bscdev.yml";
            case KCC:
                return "application.kcc.yml";
            case CRONOS:
                return "application.cronos.yml";
            default: throw new RuntimeException("Config not found for "+this);
        }
    }

    public int getBlocktime(){
        return 15000;
    }

    /**
     * Gives "bscdev", "bsc", "eth", "kcc" or "cronos", each of which getChain maps back to the
     * same constant.
     */
    public String lowerCase(){return this.toString().toLowerCase();}
}
