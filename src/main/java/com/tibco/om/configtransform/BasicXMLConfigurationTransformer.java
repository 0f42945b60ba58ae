/*
 * Parses the XML string into configurator properties each time transform is called, so a bad
 * document fails only there and not when the object is built. Every ConfValue element in any
 * namespace is looked at, and the first child element that carries a "value" attribute gives the
 * value, while the ConfValue's propname attribute gives the key.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperty;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a ConfigValues document (Category elements holding ConfValue elements with a typed value child):
 * one property a ConfValue, its key the "propname" attribute and its value the "value" of the typed child.
 */
public class BasicXMLConfigurationTransformer implements ConfigurationTransformer {

    private final String xml;

    public BasicXMLConfigurationTransformer(final String xml) {
        this.xml = xml;
    }

    @Override
    public ConfiguratorProperties transform() {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With DOCTYPE declarations refused, a document that declares one fails to parse and
            // ends up in the IllegalArgumentException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final NodeList confValues = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagNameNS("*", "ConfValue");
            final ConfiguratorProperties properties = new ConfiguratorProperties();
            // ConfValue elements are visited in document order. For example, <ConfValue
            // propname='q.size'><ConfNum value='10'/></ConfValue> yields q.size=10, and a
            // ConfValue with no valued child adds nothing.
            for (int i = 0; i < confValues.getLength(); i++) {
                final Element confValue = (Element) confValues.item(i);
                for (Node child = confValue.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && ((Element) child).hasAttribute("value")) {
                        properties.getConfiguratorPropertySet().add(new ConfiguratorProperty(
                                confValue.getAttribute("propname"), ((Element) child).getAttribute("value")));
                        // Only the first child with a value counts, and any later valued siblings
                        // are ignored.
                        break;
                    }
                }
            }
            return properties;
        } catch (final Exception e) {
            // A failure in parser setup, parsing or element handling becomes an
            // IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("Not a ConfigValues document: " + e.getMessage(), e);
        }
    }
}
