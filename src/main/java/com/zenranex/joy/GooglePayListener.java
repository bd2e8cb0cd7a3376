/*
 * Callbacks through which GooglePay reports setup, product lookups, recovered purchases and
 * payments; each carries a success flag and results.
 */
package com.zenranex.joy;

import java.util.List;

public interface GooglePayListener {
    void onGoogleInitFinished(boolean ret);

    void onGoogleQuerySkuDetailsFinished(boolean ret, TransInf transInf);

    void onGoogleQueryAllSkuDetailsFinished(boolean ret, List<TransInf> trans);

    void onGoogleQueryInventoryFinished(boolean ret, List<TransInf> trans);

    void onGooglePayFinished(boolean ret, TransInf transInf);
}
