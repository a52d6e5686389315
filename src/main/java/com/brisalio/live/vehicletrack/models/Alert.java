/*
 * Gson writes the fields straight from the reply, and a missing key leaves an int at 0 and a
 * String at null. The String getters turn null into "", so callers can join or send the values
 * without null checks. Some fields, such as alertTitle, notifyEmails, the time ranges and the day
 * flags, have no setter and change only through Gson.
 */
package com.brisalio.live.vehicletrack.models;

/**
 * One alert rule of a vehicle, from the alerts reply. Gson fills it, so the field names are the
 * server's JSON keys. The int flags are 1 (on) or 0 (off); email is the e-mail flag, not an
 * address. The String getters feed request parameters and never return null.
 */
public class Alert {
    private int id;
    private String imei;
    /**
     * Text rather than an int flag, so getIsActive returns the server's string as it came, or ""
     * when absent.
     */
    private String isActive;
    private String alertTitle;
    private String shortName;
    private String notifyMobiles;
    private String notifyEmails;
    private String timeRange1;
    private String timeRange2;
    /**
     * A reply without one of these keys leaves it at 0, the same value as off.
     */
    private int sms;
    private int email;
    private int push;
    private int call;
    private int whatsapp;
    /**
     * One flag per weekday, read-only here.
     */
    private int mon;
    private int tue;
    private int wed;
    private int thu;
    private int fri;
    private int sat;
    private int sun;
    private int dataValue;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImei() {
        // A reply with no imei key gives getImei() == "" rather than null.
        return imei == null ? "" : imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIsActive() {
        return isActive == null ? "" : isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    /**
     * No setter follows, so the title is whatever the reply held.
     */
    public String getAlertTitle() {
        return alertTitle == null ? "" : alertTitle;
    }

    public String getShortName() {
        return shortName == null ? "" : shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getNotifyMobiles() {
        return notifyMobiles == null ? "" : notifyMobiles;
    }

    public void setNotifyMobiles(String notifyMobiles) {
        this.notifyMobiles = notifyMobiles;
    }

    public String getNotifyEmails() {
        return notifyEmails == null ? "" : notifyEmails;
    }

    /**
     * Both ranges come back exactly as the server sent them; this class does not parse them.
     */
    public String getTimeRange1() {
        return timeRange1 == null ? "" : timeRange1;
    }

    public String getTimeRange2() {
        return timeRange2 == null ? "" : timeRange2;
    }

    public int getSms() {
        return sms;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public int getEmail() {
        return email;
    }

    public void setEmail(int email) {
        this.email = email;
    }

    public int getPush() {
        return push;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public int getCall() {
        return call;
    }

    public void setCall(int call) {
        this.call = call;
    }

    public int getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(int whatsapp) {
        this.whatsapp = whatsapp;
    }

    public int getMon() {
        return mon;
    }

    public int getTue() {
        return tue;
    }

    public int getWed() {
        return wed;
    }

    public int getThu() {
        return thu;
    }

    public int getFri() {
        return fri;
    }

    public int getSat() {
        return sat;
    }

    public int getSun() {
        return sun;
    }

    public int getDataValue() {
        return dataValue;
    }

    /**
     * One of the few numeric fields besides id and the channel flags that can be changed after
     * parsing.
     */
    public void setDataValue(int dataValue) {
        this.dataValue = dataValue;
    }
}
