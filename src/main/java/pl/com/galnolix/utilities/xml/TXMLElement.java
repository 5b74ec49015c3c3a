package pl.com.galnolix.utilities.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Obiekt reprezentujący element w XMLu.
 */
public final class TXMLElement implements IXMLElement {

    /**
     * Fields are public and mutable. subelements starts as an empty array rather than null, so the
     * loops below need no null check.
     */
    public String name = "";

    public String value = "";
    /**
     * Both constructors replace this null with an empty AttributesImpl.
     */
    public Attributes attr = null;
    public TXMLElement parent = null;
    public TXMLElement[] subelements = new TXMLElement[0];

    public TXMLElement() {
        this.attr = new AttributesImpl();
    }

    public TXMLElement(String name, String value) {
        this.attr = new AttributesImpl();
        this.name = name;
        this.value = value;
    }

    /**
     * Dodaje atrybut do elementu.
     *
     * @param name Nazwa atrybutu.
     * @param value Wartość atrybutu.
     */
    public void addAttribute(String name, String value) {
        // attr is public and may hold another Attributes type that cannot be added to. In that
        // case it is replaced by a new AttributesImpl, and the attributes it held are discarded.
        if (!(this.attr instanceof AttributesImpl)) {
            this.attr = new AttributesImpl();
        }
        ((AttributesImpl) this.attr).addAttribute("", "", name, "", value);
    }

    /**
     * Stores the given array as is. Unlike addSubElement, it does not set the children's parent.
     */
    public void replaceSubElement(TXMLElement[] subelements) {
        this.subelements = subelements;
    }

    public void addSubElement(TXMLElement element) {
        // The array grows by one on each call, copying all existing children, so adding n children
        // costs O(n²).
        TXMLElement[] e = new TXMLElement[this.subelements.length + 1];
        for (int i = 0; i < this.subelements.length; i++) {
            e[i] = this.subelements[i];
        }
        e[this.subelements.length] = element;
        // The child's parent becomes this element. An element added to two parents keeps only the
        // last one as parent.
        element.parent = this;
        this.subelements = e;
    }

    public TXMLElement addSubElement(String name, String value) {
        TXMLElement e = new TXMLElement(name, value);
        addSubElement(e);
        return e;
    }

    /**
     * Nazwa elementu.
     *
     * @return Nazwa elementu.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Wartość elementu.
     *
     * @return Wartość elementu.
     */
    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Atrybuty elementu.
     *
     * @return Atrybuty elementu.
     */
    @Override
    public Attributes getAttributes() {
        return this.attr;
    }

    /**
     * Element nadrzędny.
     *
     * @return Element nadrzędny.
     */
    @Override
    public IXMLElement getParent() {
        return this.parent;
    }

    /**
     * Podelementy tego elementu.
     *
     * @return Podelementy.
     */
    @Override
    public IXMLElement[] getSubelements() {
        return this.subelements;
    }

    /**
     * Podelement o zadanej nazwie elementu.
     *
     * @param elementName Nazwa podelementu.
     * @return Podelement.
     * @throws NoSuchFieldException Gdy nie ma podelementu o zadanej nazwie.
     */
    @Override
    public IXMLElement getSubelement(String elementName) throws NoSuchFieldException {
        // With duplicate names, the first match in insertion order is returned.
        for (TXMLElement e : this.subelements) {
            if (e.name.equals(elementName)) {
                return e;
            }
        }
        throw new NoSuchFieldException("Brak elementu XML o nazwie \""
                + elementName + "\"");
    }

    /**
     * Podelement o zadanej nazwie elementu. Nazwy podanych elementów powinny
     * podążać za sobą w drzewie.
     *
     * @param elementName Nazwa podelementu.
     * @return Podelement.
     * @throws NoSuchFieldException Gdy nie ma podelementu o zadanej nazwie.
     */
    @Override
    public IXMLElement getSubelement(String... elementName) throws NoSuchFieldException {
        // An empty path returns this element itself.
        int l = elementName.length;
        IXMLElement e = this;
        for (int i = 0; i < l; i++) {
            e = e.getSubelement(elementName[i]);
        }
        return e;
    }

    /**
     * Wartość podelementu o zadanej nazwie elementu.
     *
     * @param elementName Nazwa podelementu.
     * @return Wartość podelementu lub pusty napis, gdy go nie ma.
     */
    @Override
    public String getSubelementValueNoThrow(String elementName) {
        // A missing subelement and one with an empty value both yield "", so callers cannot tell
        // them apart.
        try {
            return this.getSubelement(elementName).getValue();
        } catch (NoSuchFieldException ex) {
        }
        return "";
    }

    /**
     * Czy jest podelement o zadanej nazwie elementu.
     *
     * @param elementName Nazwa podelementu.
     * @return Czy jest podelement o zadanej nazwie elementu.
     */
    @Override
    public boolean hasSubelement(String elementName) {
        for (TXMLElement e : this.subelements) {
            if (e.name.equals(elementName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, name "a" and value "b" give: a = "b".
        return String.format("%s = \"%s\"", this.name, this.value);
    }
}
