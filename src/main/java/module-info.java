/**
 * Declares the MathML module, its needed modules, and registers its engine as a KitEngine service
 * provider.
 */
module com.evlaro.mathml {
    requires com.evlaro.common;
    requires java.desktop;
    requires java.xml;
    requires jdk.xml.dom;
    requires jeuclid.core;
    requires org.apache.logging.log4j;
    requires org.apache.commons.logging;

    // ServiceLoader creates MathEngine through its public no-argument constructor.
    provides com.evlaro.common.KitEngine with com.evlaro.mathml.MathEngine;
}
