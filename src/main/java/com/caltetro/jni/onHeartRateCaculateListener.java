/*
 * Callbacks given, with an interval, to HKFilterUtils.allocHeartRateCalculator, which passes them
 * to the native heart-rate calculator.
 */
package com.caltetro.jni;

public interface onHeartRateCaculateListener {

    int STATUS_NORMAL =0;
    int STATUS_TOO_MUCH_INTERENCE=1;
    int STATUS_LEAD_OFF =2;

    void onGetHeartRate(int interval, int heartRate);

    void onCheckBeat(int interval);

    void onNoHeartRateWarning();

    void onCaculatorStatusChange(int status);
}
