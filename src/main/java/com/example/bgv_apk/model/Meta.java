/*
 * Holds the display settings from the reply's "meta" object as parsed by Gson: shop texts, chart
 * options, and per-element font sizes and colours. Every value is kept as the JSON type it arrives
 * in, and the two show flags are the only fields the getters convert. Nothing is validated or
 * defaulted here, so any key the server omits comes back as null for strings and 0 for ints.
 * Callers read everything through getters, and no setters exist.
 */
package com.example.bgv_apk.model;

import com.google.gson.annotations.SerializedName;

public class Meta {
    @SerializedName("title")
    private String title;
    
    @SerializedName("slogan")
    private String slogan;
    
    @SerializedName("subtitle")
    private String subtitle;
    
    @SerializedName("address")
    private String address;
    
    @SerializedName("phones")
    private String phones;
    
    @SerializedName("active_theme")
    private String activeTheme;
    
    /**
     * Kept as the raw JSON int, and isShowArrows turns it into a flag.
     */
    @SerializedName("show_arrows")
    private int showArrows;
    
    @SerializedName("show_tradingview")
    private int showTradingView;
    
    @SerializedName("tradingview_theme")
    private String tradingviewTheme;
    
    /**
     * Unlike the two show flags, the chart type is returned as the raw int with no mapping or
     * range check.
     */
    @SerializedName("chart_type")
    private int chartType;
    
    @SerializedName("chart_url")
    private String chartUrl;
    
    /**
     * Font sizes stay strings and are returned unparsed, so turning them into numbers or units is
     * the caller's job, and a missing key gives null.
     */
    @SerializedName("title_font_size")
    private String titleFontSize;
    
    @SerializedName("slogan_font_size")
    private String sloganFontSize;
    
    @SerializedName("subtitle_font_size")
    private String subtitleFontSize;
    
    @SerializedName("address_font_size")
    private String addressFontSize;
    
    @SerializedName("phones_font_size")
    private String phonesFontSize;
    
    @SerializedName("price_header_font_size")
    private String priceHeaderFontSize;
    
    @SerializedName("gold_type_font_size")
    private String goldTypeFontSize;
    
    @SerializedName("buy_price_font_size")
    private String buyPriceFontSize;
    
    @SerializedName("sell_price_font_size")
    private String sellPriceFontSize;
    
    @SerializedName("time_font_size")
    private String timeFontSize;
    
    /**
     * Colours are also strings returned exactly as received, with no format check, so an absent or
     * malformed value reaches the caller unchanged.
     */
    @SerializedName("title_bg_color")
    private String titleBgColor;

    @SerializedName("title_text_color")
    private String titleTextColor;

    @SerializedName("slogan_text_color")
    private String sloganTextColor;

    @SerializedName("subtitle_bg_color")
    private String subtitleBgColor;

    @SerializedName("subtitle_text_color")
    private String subtitleTextColor;

    @SerializedName("address_text_color")
    private String addressTextColor;

    @SerializedName("phones_text_color")
    private String phonesTextColor;

    @SerializedName("price_header_bg_color")
    private String priceHeaderBgColor;

    @SerializedName("price_header_text_color")
    private String priceHeaderTextColor;

    @SerializedName("price_row_bg_color")
    private String priceRowBgColor;

    @SerializedName("gold_type_text_color")
    private String goldTypeTextColor;

    @SerializedName("buy_price_text_color")
    private String buyPriceTextColor;

    @SerializedName("sell_price_text_color")
    private String sellPriceTextColor;

    @SerializedName("time_bg_color")
    private String timeBgColor;

    @SerializedName("time_text_color")
    private String timeTextColor;
    
    // Getters
    public String getTitle() { return title; }
    public String getSlogan() { return slogan; }
    public String getSubtitle() { return subtitle; }
    public String getAddress() { return address; }
    public String getPhones() { return phones; }
    public String getActiveTheme() { return activeTheme; }
    /**
     * Only exactly 1 gives true, while 0, 2, a negative value, or an absent key (which leaves the
     * field at 0) all give false.
     */
    public boolean isShowArrows() { return showArrows == 1; }
    /**
     * Uses the same rule as isShowArrows, so any value other than 1, including a missing key,
     * hides the chart.
     */
    public boolean isShowTradingView() { return showTradingView == 1; }
    public String getTradingviewTheme() { return tradingviewTheme; }
    public int getChartType() { return chartType; }
    public String getChartUrl() { return chartUrl; }
    
    /**
     * Each getter from here down returns its string field unchanged, so callers must handle null
     * for any key the server leaves out.
     */
    public String getTitleFontSize() { return titleFontSize; }
    public String getSloganFontSize() { return sloganFontSize; }
    public String getSubtitleFontSize() { return subtitleFontSize; }
    public String getAddressFontSize() { return addressFontSize; }
    public String getPhonesFontSize() { return phonesFontSize; }
    public String getPriceHeaderFontSize() { return priceHeaderFontSize; }
    public String getGoldTypeFontSize() { return goldTypeFontSize; }
    public String getBuyPriceFontSize() { return buyPriceFontSize; }
    public String getSellPriceFontSize() { return sellPriceFontSize; }
    public String getTimeFontSize() { return timeFontSize; }
    public String getTitleBgColor() { return titleBgColor; }
    public String getTitleTextColor() { return titleTextColor; }
    public String getSloganTextColor() { return sloganTextColor; }
    public String getSubtitleBgColor() { return subtitleBgColor; }
    public String getSubtitleTextColor() { return subtitleTextColor; }
    public String getAddressTextColor() { return addressTextColor; }
    public String getPhonesTextColor() { return phonesTextColor; }
    public String getPriceHeaderBgColor() { return priceHeaderBgColor; }
    public String getPriceHeaderTextColor() { return priceHeaderTextColor; }
    public String getPriceRowBgColor() { return priceRowBgColor; }
    public String getGoldTypeTextColor() { return goldTypeTextColor; }
    public String getBuyPriceTextColor() { return buyPriceTextColor; }
    public String getSellPriceTextColor() { return sellPriceTextColor; }
    public String getTimeBgColor() { return timeBgColor; }
    public String getTimeTextColor() { return timeTextColor; }
}
