// Stand-in for the billing library: a product's listing, of which the app reads the price.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String priceText;
}
