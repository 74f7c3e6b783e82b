/*
 * Room entity holding the general settings as a single row, read and written through
 * GeneralSettingsModelDao, whose queries select only id 1. Four values (two passwords, the account
 * and the service expiration) are held in EncryptionField wrappers. Each of these is exposed both
 * as the wrapper and through Value accessors that read or change the wrapped string in place.
 * Every field starts with a default, so a newly constructed object is usable before anything is
 * loaded, and clone produces a shallow copy.
 */
package com.zenraren.aps.settings.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.zenraren.aps.helper.encryption.EncryptionField;

@Entity
public class GeneralSettingsModel implements Cloneable {

    /**
     * Defaulting to 1 keeps every saved object on the row the DAO queries select, and because the
     * insert uses REPLACE, each save overwrites that row.
     */
    @NonNull
    @PrimaryKey
    public int id = 1;

    /**
     * Both endpoints default to the loopback address with port 0, and they pair by suffix: Ip1
     * with Port1 and Ip2 with Port2.
     */
    private String Ip1 = "127.0.0.1", Ip2 = "127.0.0.1";
    private int Port1 = 0, Port2 = 0;
    /**
     * Each new instance builds its own wrappers, but a clone shares them with the original; see
     * clone.
     */
    private EncryptionField Password1 = new EncryptionField(""), Password2 = new EncryptionField("");
    private String Receiver = "9", Line = "9";
    private EncryptionField Account = new EncryptionField("0000");
    private String Partition = "00", CentralPhone = "", SMSPhone = "", PrimaryComm = "IP", PhoneLock = "";
    private String Language = "en_us";
    private EncryptionField ServiceExpiration = new EncryptionField("0");

    // Stored without encryption
    private String username = "", downloadId = "";

    private boolean appValidate = true;

    private boolean currentlySending = false;

    /**
     * Non-null default, so getAlarmCustomType returns ROADSIDE until a setter changes it; the
     * setter itself accepts null.
     */
    private AlarmCustomType alarmCustomType = AlarmCustomType.ROADSIDE;

    private String locationIQKey = "";

    private boolean extendedMessage = true;

    public String getIp1() {
        return Ip1;
    }

    public void setIp1(String ip1) {
        Ip1 = ip1;
    }

    public String getIp2() {
        return Ip2;
    }

    public void setIp2(String ip2) {
        Ip2 = ip2;
    }

    public int getPort1() {
        return Port1;
    }

    public void setPort1(int port1) {
        Port1 = port1;
    }

    public int getPort2() {
        return Port2;
    }

    public void setPort2(int port2) {
        Port2 = port2;
    }

    public EncryptionField getPassword1() {
        return Password1;
    }

    public void setPassword1(EncryptionField password1) {
        Password1 = password1;
    }

    public EncryptionField getPassword2() {
        return Password2;
    }

    public void setPassword2(EncryptionField password2) {
        Password2 = password2;
    }

    public String getPassword1Value() {
        return Password1.getValue();
    }

    /**
     * Changes the value inside the existing EncryptionField instead of replacing it, so any other
     * holder of the same wrapper, a clone included, sees the new value.
     */
    public void setPassword1Value(String password1) {
        this.Password1.setValue(password1);
    }

    public String getPassword2Value() {
        return Password2.getValue();
    }

    public void setPassword2Value(String password2) {
        this.Password2.setValue(password2);
    }

    public String getReceiver() {
        return Receiver;
    }

    public void setReceiver(String receiver) {
        Receiver = receiver;
    }

    public String getLine() {
        return Line;
    }

    public void setLine(String line) {
        Line = line;
    }

    public EncryptionField getAccount() {
        return Account;
    }

    /**
     * Replaces the whole wrapper object, whereas setAccountValue changes the value inside the
     * current one.
     */
    public void setAccount(EncryptionField account) {
        Account = account;
    }

    public String getAccountValue() {
        return Account.getValue();
    }

    public void setAccountValue(String account) {
        Account.setValue(account);

    }

    public String getPartition() {
        return Partition;
    }

    public void setPartition(String partition) {
        Partition = partition;
    }

    public String getCentralPhone() {
        return CentralPhone;
    }

    public void setCentralPhone(String centralPhone) {
        CentralPhone = centralPhone;
    }

    public String getSMSPhone() {
        return SMSPhone;
    }

    public void setSMSPhone(String smsPhone) {
        SMSPhone = smsPhone;
    }

    public String getPrimaryComm() {
        return PrimaryComm;
    }

    public void setPrimaryComm(String primaryComm) {
        PrimaryComm = primaryComm;
    }

    public String getPhoneLock() {
        return PhoneLock;
    }

    public void setPhoneLock(String phoneLock) {
        PhoneLock = phoneLock;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    /**
     * Parses the wrapped string with Long.parseLong, so a null or non-numeric value throws
     * NumberFormatException. For example, "12345" yields 12345L.
     */
    public long getLongServiceExpiration() {
        return Long.parseLong(ServiceExpiration.getValue());
    }

    public void setServiceExpirationValue(String serviceExpiration) {
        ServiceExpiration.setValue(serviceExpiration);
    }

    public EncryptionField getServiceExpiration() {
        return ServiceExpiration;
    }

    public void setServiceExpiration(EncryptionField serviceExpiration) {
        ServiceExpiration = serviceExpiration;
    }

    public String getLocationIQKey() {
        return locationIQKey;
    }

    public void setLocationIQKey(String locationIQKey) {
        this.locationIQKey = locationIQKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isAppValidate() {
        return appValidate;
    }

    public void setAppValidate(boolean appValidate) {
        this.appValidate = appValidate;
    }

    public boolean isCurrentlySending() {
        return currentlySending;
    }

    public void setCurrentlySending(boolean currentlySending) {
        this.currentlySending = currentlySending;
    }

    public AlarmCustomType getAlarmCustomType() {
        return alarmCustomType;
    }

    public void setAlarmCustomType(AlarmCustomType alarmCustomType) {
        this.alarmCustomType = alarmCustomType;
    }

    public boolean isExtendedMessage() {
        return extendedMessage;
    }

    public void setExtendedMessage(boolean extendedMessage) {
        this.extendedMessage = extendedMessage;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
