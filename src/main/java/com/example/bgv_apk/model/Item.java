/*
 * Holds one price row parsed by Gson from the reply's items array: a name, buy and sell values,
 * and a trend string for each side.
 */
package com.example.bgv_apk.model;

import com.google.gson.annotations.SerializedName;

public class Item {
    @SerializedName("name")
    private String name;
    
    /**
     * Missing or null buy and sell keys leave these at 0.0, so a zero price may mean absent data.
     */
    @SerializedName("buy")
    private double buy;
    
    @SerializedName("sell")
    private double sell;
    
    @SerializedName("buy_trend")
    private String buyTrend;
    
    @SerializedName("sell_trend")
    private String sellTrend;
    
    public String getName() {
        return name;
    }
    
    public double getBuy() {
        return buy;
    }
    
    public double getSell() {
        return sell;
    }
    
    public String getBuyTrend() {
        return buyTrend;
    }
    
    public String getSellTrend() {
        return sellTrend;
    }
    
    /**
     * Only the two trend fields have setters, so callers can overwrite them after parsing while
     * the other fields keep their parsed values.
     */
    public void setBuyTrend(String buyTrend) {
        this.buyTrend = buyTrend;
    }
    
    public void setSellTrend(String sellTrend) {
        this.sellTrend = sellTrend;
    }
}
