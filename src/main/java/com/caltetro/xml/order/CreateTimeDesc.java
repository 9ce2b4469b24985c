/*
 * Supplies the order-by text that sorts by create_time in descending order.
 */
package com.caltetro.xml.order;

public class CreateTimeDesc implements SortOrder {
    public String getOrderBy() {
        return "create_time desc";
    }
}
