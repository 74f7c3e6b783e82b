/*
 * Holds the mail connection settings as strings, with the password inside an EncryptionField
 * holder.
 */
package com.zenraren.aps.settings.model;

import com.zenraren.aps.helper.encryption.EncryptionField;

/**
 * Single e-mail settings row (id 1). A null host means no e-mail settings were provisioned.
 */
public class EmailSettingsModel {

    /**
     * Defaults to 1 and nothing here changes it, so every saved model targets the same single row.
     */
    public int id = 1;

    private String userName;
    /**
     * Wrapped in EncryptionField, stored encrypted by the DAO.
     */
    private EncryptionField password = new EncryptionField("");
    /**
     * Port, auth and ssl are kept as text as given; nothing here checks their format.
     */
    private String host;
    private String port;
    private String auth;
    private String from;
    private String ssl;

    public EmailSettingsModel() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public EncryptionField getPassword() {
        return password;
    }

    public void setPassword(EncryptionField password) {
        this.password = password;
    }

    public String getPasswordValue() {
        return password.getValue();
    }

    /**
     * Writes into the current holder instead of replacing it, so a model sharing that holder sees
     * the change; setPassword swaps in another holder.
     */
    public void setPasswordValue(String password) {
        this.password.setValue(password);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSsl() {
        return ssl;
    }

    public void setSsl(String ssl) {
        this.ssl = ssl;
    }
}
