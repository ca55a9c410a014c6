/*
 * Holds one Gson-parsed reply: a Meta block from "meta" and the price rows from "items"; either is
 * null when its key is absent.
 */
package com.example.bgv_apk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiResponse {
    @SerializedName("meta")
    private Meta meta;
    
    @SerializedName("items")
    private List<Item> items;
    
    public Meta getMeta() {
        return meta;
    }
    
    public List<Item> getItems() {
        return items;
    }
}
