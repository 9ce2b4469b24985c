package com.caltetro.xml.model;

/**
 * Plain data model for the xml-entities
 */
public interface XmlEntity {
}
