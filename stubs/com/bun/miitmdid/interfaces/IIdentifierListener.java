// Stand-in for the MSA (MIIT mobile device id) SDK, which cannot be had here: receives the ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier idSupplier);
}
