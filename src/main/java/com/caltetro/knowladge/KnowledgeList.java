/*
 * Ordered entry holder; its protected constructor allows creation only within this package or by
 * subclasses.
 */
package com.caltetro.knowladge;

import java.util.ArrayList;

public class KnowledgeList {

    public ArrayList<ECGKnowladgeEntry> entries = new ArrayList<>();


    protected KnowledgeList(){

    }
}
