/*
 * Callback that receives a String-to-Double map after each ranging iteration.
 */
package com.torberen.spotz.sdk.listeners;

import java.util.HashMap;

public interface RangingListener {

    public void onRangeIterationCompleted(HashMap<String, Double> rangeResults);

}
