// Plain stand-in for the Shafa pay SDK's order description.
package com.xmxgame.pay;

import org.json.JSONObject;

public class PayInfo {

    private String name;
    private int quantity;
    private double price;
    private JSONObject customData;

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    /**
     * The order id that the game put in the custom data.
     */
    public String getCallbackOrderID() {
        return customData == null ? null : customData.optString("order");
    }

    @Override
    public String toString() {
        return name + " x" + quantity + " " + price + " " + customData;
    }
}
