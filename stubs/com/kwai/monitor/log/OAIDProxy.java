// Stand-in for the Kuaishou ad monitor (Turbo) SDK, which cannot be had here: the app's OAID
// source, asked by TurboAgent.
package com.kwai.monitor.log;

public interface OAIDProxy {
    String getOAID();
}
