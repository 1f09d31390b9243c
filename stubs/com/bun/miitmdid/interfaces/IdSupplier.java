// Stand-in for the MSA (MIIT mobile device id) SDK, which cannot be had here: the ids handed to
// IIdentifierListener.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
