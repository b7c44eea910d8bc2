/*
 * Stand-in for the app store's in-app billing service, which can't be reached here. It always
 * answers unpaid: nothing is ever purchased.
 */
package billing;

import android.app.Activity;

public class Billing {
    public static final String SKU_PRO = "pro_version";

    public static boolean isPurchased(String sku) {
        return false;
    }

    /** Starts a purchase; the answer is always that it was not bought. */
    public static boolean purchase(Activity activity, String sku) {
        return false;
    }
}
