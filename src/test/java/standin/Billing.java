package standin;

/**
 * Test-only: settles the stand-in server's orders, as a real payment would.
 */
public final class Billing {

    public static void payAll(GameServer server) {
        synchronized (server) {
            for (java.util.Map<String, String> order : server.orders.values()) {
                order.put("state", "done");
            }
        }
    }
}
