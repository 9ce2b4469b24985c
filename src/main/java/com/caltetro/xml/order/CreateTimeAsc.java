/*
 * Supplies the order-by text that sorts by create_time in ascending order.
 */
package com.caltetro.xml.order;

public class CreateTimeAsc implements SortOrder {
    public String getOrderBy() {
        return "create_time asc";
    }
}
