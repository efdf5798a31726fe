/**
 * Stand-in for the host's kit library com.evlaro.common, with only what the MathML engine calls,
 * and for the host itself (KitHost).
 */
module com.evlaro.common {
    requires transitive java.desktop;
    requires transitive org.apache.logging.log4j;
    requires transitive org.apache.xmlgraphics.commons;

    exports com.evlaro.common;
    exports com.evlaro.common.io;

    uses com.evlaro.common.KitEngine;
}
