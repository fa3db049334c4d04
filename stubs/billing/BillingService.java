/*
 * Stand-in for the billing service behind the pay screen (Alipay, UnionPay and the carriers'
 * billing), which can't be had here. It charges nothing and answers unpaid; only a test's own call
 * to setPaid may make it answer paid.
 */
package billing;

public final class BillingService {

    private static volatile boolean paid = false;

    private BillingService() {
    }

    /** For tests only: the answer that the next charges get. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Hands one order to billing; true when it was paid. */
    public static boolean charge(String payWay, String gameOrder, String price) {
        System.out.println("billing stand-in: " + payWay + " order " + gameOrder + " price " + price
                + (paid ? " paid" : " unpaid"));
        return paid;
    }
}
