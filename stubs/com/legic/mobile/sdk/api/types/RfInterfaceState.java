// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.types;

public enum RfInterfaceState {
    ACTIVE
}
