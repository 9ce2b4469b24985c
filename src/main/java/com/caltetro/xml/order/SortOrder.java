/*
 * Interface for a sort rule that returns its order-by text, such as "create_time asc".
 */
package com.caltetro.xml.order;

public interface SortOrder {
    public String getOrderBy();
}
