package kd.sdk.ebg.trd.jdom;

import org.jdom2.Element;

import kd.sdk.ebg.trd.exception.SDKException;

/** Stand-in for the platform: the SDK's XML element, over a JDOM element. */
public class SDKElement {
    private final Element element;

    public SDKElement(String name) {
        this(new Element(name));
    }

    SDKElement(Element element) {
        this.element = element;
    }

    Element element() {
        return element;
    }

    /** The first child of that name; its absence is an error. */
    public SDKElement getChild(String name) throws SDKException {
        Element child = element.getChild(name);
        if (child == null) {
            throw new SDKException("element " + element.getName() + " has no child " + name, null);
        }
        return new SDKElement(child);
    }
}
