// Stand-in for the activenetwork swipe layout's Attributes (com.activenetwork.android.provider.swipelayout.util),
// which no registry serves; same values as the served com.daimajia.swipe.util.Attributes.
package com.activenetwork.android.provider.swipelayout.util;

public class Attributes {

    /**
     * Single: opening a row closes the one open before. Multiple: any number of rows stay open.
     */
    public enum Mode {
        Single, Multiple
    }
}
