/*
 * Plain data holder for one country's customer service channels. pullxml.pull2xml creates it and
 * fills each field through its setter as the matching element is read, and the caller reads the
 * fields back through the getters. No setter checks or converts its value.
 */
package com.ixlalor.healthcheck.Country;

/**
 * One country's customer service channels, as read from assets/country_info.xml. A channel that
 * the country does not offer stays null.
 */
public class Country {
    private String whatsapp;
    private String online;
    private String mail;
    private String weibo;
    private String telephone;
    /**
     * Language of telephone, set from its own element, so it can be present while telephone is
     * null, or the other way round; the same holds for telephone2_language.
     */
    private String telephone_language;
    private String telephone2;
    private String telephone2_language;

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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone_language() {
        return telephone_language;
    }

    public void setTelephone_language(String telephone_language) {
        this.telephone_language = telephone_language;
    }

    public String getTelephone2() {
        return telephone2;
    }

    public void setTelephone2(String telephone2) {
        this.telephone2 = telephone2;
    }

    public String getTelephone2_language() {
        return telephone2_language;
    }

    public void setTelephone2_language(String telephone2_language) {
        this.telephone2_language = telephone2_language;
    }
}
