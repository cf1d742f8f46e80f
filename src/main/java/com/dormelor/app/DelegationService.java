/*
 * Extends the androidbrowserhelper trusted web activity delegation service without changing its
 * startup.
 */
package com.dormelor.app;

/**
 * Служба делегирования TWA (androidbrowserhelper).
 */
public class DelegationService
        extends com.google.androidbrowserhelper.trusted.DelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
