/*
 * Renders a name and value as name="value" with the value inserted as given, so name id and value
 * 7 give id="7". getParts returns null.
 */
package com.caltetro.xml.attribute;

/**
 * 命名属性，实现接口Attribute
 */
public class NamedAttribute implements Attribute{
    private String name;
    private String value;

    public NamedAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String render() {
        return name + "=\"" + this.value + "\"";
    }
    
    public String[] getParts() {
        return null;
    }
}
