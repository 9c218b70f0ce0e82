/*
 * Wraps a list of software items and saves each one, in list order, through its own
 * insertOrUpdateSoftware call with the given context.
 */
package com.hp.apmagent.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * Represents the list of software information which we are going to collect.
 */
public class SoftwareInventory {
    private static final String TAG = "SoftwareInventory";

    private ArrayList<SoftwareInventoryItem> softwareInventoryItemArrayList;
    public SoftwareInventory(ArrayList<SoftwareInventoryItem> softwareInventoryItemArrayLis) {
        softwareInventoryItemArrayList = softwareInventoryItemArrayLis;
    }

    /**
     * An empty list saves nothing. The constructor keeps the list passed to it rather than a copy,
     * so later changes to that list affect what save writes.
     */
    public void save(Context context){
        for (SoftwareInventoryItem item : softwareInventoryItemArrayList){
            item.insertOrUpdateSoftware(context);
        }
    }
}
