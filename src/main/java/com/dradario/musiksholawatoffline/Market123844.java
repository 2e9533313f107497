/*
 * Opens the store page given by the Market123844_sublink resource, choosing Amazon, Huawei or
 * Google Play links from StoreHelper's store checks; openLink receives a primary link and a
 * fallback.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("unused")
public class Market123844 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market123844_sublink);
        if (StoreHelper.isAmazonStore()) {
            String storeArg = StoreHelper.getAmazonStoreArg(sublink);
            // When StoreHelper yields an empty Amazon argument, the user only sees a toast.
            if (storeArg.length() > 0) {
                StoreHelper.openLink(context, "amzn://apps/" + storeArg, "http://www.amazon.com/gp/mas/dl/" + storeArg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreHelper.isHuaweiStore()) {
            String huaweiStoreArg = StoreHelper.getHuaweiStoreArg(context, sublink);
            // A null or empty Huawei link is ignored silently, unlike the Amazon branch.
            if (huaweiStoreArg != null && !huaweiStoreArg.equals("")) {
                StoreHelper.openLink(context, huaweiStoreArg, huaweiStoreArg);
            }
        } else {
            StoreHelper.openLink(
                    context,
                    "market://" + sublink,
                    // Do some guessing about the correct URL based on the embedded string
                    sublink.startsWith("details?") || sublink.startsWith("developer?")
                            ? "http://play.google.com/store/apps/" + sublink
                            : "http://play.google.com/store/" + sublink
            );
        }
    }
}
