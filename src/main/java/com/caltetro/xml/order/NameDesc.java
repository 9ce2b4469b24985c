/*
 * Supplies the order-by text that sorts by name in descending order.
 */
package com.caltetro.xml.order;

public class NameDesc implements SortOrder {
    public String getOrderBy() {
        return "name desc";
    }
}
