/*
 * Interface for an attribute that can render itself as a string and expose its parts as an array.
 */
package com.caltetro.xml.attribute;

/**
 * 属性接口，提供属性的输出和部分信息的获取
 */
public interface Attribute {
    /**
     * 返回属性的字符串表现形式。
     */
    public String render();
    public String[] getParts();
}
