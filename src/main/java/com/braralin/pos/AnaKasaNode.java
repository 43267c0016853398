package com.braralin.pos;

import unnamed.LazyValue;
import unnamed.NodeLibraryCheck;

public final class AnaKasaNode {
    public static final AnaKasaNode instance = new AnaKasaNode();

    /** Ana kasa kütüphanesinin bu cihazda kullanılabilir olup olmadığı (Boolean). */
    public static final LazyValue engine = new LazyValue(new NodeLibraryCheck(0));

    /**
     * Native entry point. The service calls it only after engine reports true.
     */
    public final native int start(String[] args);
}
