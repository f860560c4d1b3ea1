package com.anjlab.android.iab.v3;

/**
 * Test code only: makes a product owned in the billing stand-in, which the app itself never can.
 */
public final class Owned {

    public static void set(String productId, boolean owned) {
        if (owned) {
            BillingProcessor.owned.add(productId);
        } else {
            BillingProcessor.owned.remove(productId);
        }
    }
}
