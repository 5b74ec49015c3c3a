/*
 * Read-only view of one node in an XML tree: name, text, attributes, parent and children, with
 * child lookups by name, singly or along a path of names.
 */
package pl.com.galnolix.utilities.xml;

import org.xml.sax.Attributes;

/**
 * Interfejs dla klas elementu w drzewie XML.
 */
public interface IXMLElement {

    Attributes getAttributes();

    String getName();

    IXMLElement getParent();

    IXMLElement getSubelement(String elementName) throws NoSuchFieldException;

    IXMLElement getSubelement(String... elementName) throws NoSuchFieldException;

    String getSubelementValueNoThrow(String elementName);

    IXMLElement[] getSubelements();

    String getValue();

    boolean hasSubelement(String elementName);

    
}
