// Example of the library's calls: opens a margin trade on the chain given and waits for it, closes
// it and waits, then closes once more through CloseTrade; it prints each hash and receipt status.
// Arguments: <chain> <private key> [market id]. README.md tells how to run it against the stand-ins.
import com.elsalio.sdkjava.api.OplSdk;
import com.elsalio.sdkjava.model.Chain;
import com.elsalio.sdkjava.trade.CloseTrade;

import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class TradeExample {
    public static void main(String[] args) throws Exception {
        Chain chain = Chain.valueOf(args[0].toUpperCase());
        Credentials credentials = Credentials.create(args[1]);
        String marketId = args.length > 2 ? args[2] : "1";

        OplSdk sdk = new OplSdk(chain, credentials, marketId, true);
        String opened = sdk.marginTrade(true, "1000000", "2000000", "0", 1);
        print("marginTrade", opened, sdk.waitToMint(opened));
        String closed = sdk.closeTrade("1000000", "0", 1);
        print("closeTrade", closed, sdk.waitToMint(closed));

        CloseTrade closeTrade = new CloseTrade(chain, credentials, marketId, true);
        String closedAgain = closeTrade.execute("1000000", "0", "1");
        print("CloseTrade.execute", closedAgain, closeTrade.waitToMint(closedAgain));
    }

    private static void print(String call, String hash, TransactionReceipt receipt) {
        System.out.println(call + " " + hash + " status " + receipt.getStatus());
    }
}
