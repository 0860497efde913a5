/*
 * A plain holder filled field by field through its setters, with no checks. Fields start as null,
 * and the image starts as 0, until they are set. phone and phone2 can only be written: this class
 * has no getter for either, so their values cannot be read back through it.
 */
package com.ixlalor.healthcheck.contact;

/**
 * One row of the contact list: the channel label ("whatsapp", "online", "mail", "weibo", "tele",
 * "tele2"), what the row shows (icon, title, info) and the channel value its button acts on.
 */
public class contact {
    private String label;
    /**
     * An int that the row draws as its icon.
     */
    private int contactImage;
    private String title;
    private String info;
    /**
     * This field and the five below hold the values each channel's button acts on: number, link,
     * address or user id.
     */
    private String whatsapp;
    private String online;
    private String mail;
    private String weibo;
    private String phone;
    private String phone2;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getContactImage() {
        return contactImage;
    }

    public void setContactImage(int contactImage) {
        this.contactImage = contactImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWeibo() {
        return weibo;
    }

    public void setWeibo(String weibo) {
        this.weibo = weibo;
    }

    /**
     * Only stored; no method of this class returns it.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Only stored, as with phone.
     */
    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }
}
