package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Test-only: what the tests do to the stand-in server's state.
 */
public final class ServerSide {

    /**
     * Settles every order, as a real payment would.
     */
    public static void payAll(GameServer server) {
        synchronized (server) {
            for (Map<String, String> order : server.orders.values()) {
                order.put("state", "done");
            }
        }
    }

    /**
     * The SMS code the server sent to this number, which a person reads on the phone.
     */
    public static String smsCode(GameServer server, String mobile) {
        synchronized (server) {
            for (String[] sent : server.smsCodes.values()) {
                if (sent[0].equals(mobile)) {
                    return sent[1];
                }
            }
            return null;
        }
    }

    /**
     * Another account that already holds this mobile number.
     */
    public static void holder(GameServer server, String uuid, String mobile) {
        Map<String, String> account = new HashMap<>();
        account.put("uuid", uuid);
        account.put("identifier", "HOLDER");
        account.put("createtime", "2026-01-01 00:00:00");
        account.put("visitor", "false");
        account.put("mobile", mobile);
        synchronized (server) {
            server.accounts.put(uuid, account);
        }
    }
}
