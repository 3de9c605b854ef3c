#!/usr/bin/env bash
# Runs example/TradeExample.java for the chain given against this machine's stand-ins: ganache as
# the node on localhost:8545, with the chain's id and a funded deterministic account, and
# stubs/GasOracle.java as BlockNative and BscScan on localhost:8546. Stops both when done; exits
# with the example's code. Usage: bash stubs/run-example.sh <BSC|BSCDEV|ETH|KCC|CRONOS> [market id]
set -u
chain=${1:?usage: bash stubs/run-example.sh CHAIN [MARKET_ID]}
case ${chain^^} in
    BSC|BSCDEV) chain_id=56 ;;
    ETH) chain_id=1 ;;
    KCC) chain_id=321 ;;
    CRONOS) chain_id=25 ;;
    *) echo "unknown chain $chain" >&2; exit 2 ;;
esac
cd "$(dirname "$0")/.." || exit 1
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt || exit 1
(cd stubs && npm ci --no-audit --no-fund --loglevel=error) || exit 1

node_log=$(mktemp)
stubs/node_modules/.bin/ganache --chain.chainId "$chain_id" --wallet.deterministic --server.port 8545 >"$node_log" 2>&1 &
node_pid=$!
java stubs/GasOracle.java 8546 http://localhost:8545 &
oracle_pid=$!
trap 'kill $node_pid $oracle_pid 2>/dev/null; wait; rm -f "$node_log"' EXIT

# ganache opens its port before it prints the keys: wait for its last line, then for the oracle
for _ in $(seq 60); do
    grep -q "RPC Listening" "$node_log" && break
    sleep 1
done
for _ in $(seq 60); do
    (exec 3<>/dev/tcp/localhost/8546) 2>/dev/null && break
    sleep 1
done
key=$(grep -A3 "Private Keys" "$node_log" | grep -o -m1 "0x[0-9a-f]\{64\}")

java -cp "target/classes:$(cat target/classpath.txt)" \
    -Dblocknative.url=http://localhost:8546/gasprices/blockprices -Dbscscan.url=http://localhost:8546/api \
    example/TradeExample.java "$chain" "$key" "${2:-1}"
