/*
 * Gson data object for the account's fields, read from the server and filled from the form before
 * it is sent back. Each field has a getter and a setter, except that the avatar can only be read
 * and the password can only be set. As a result, no value read from the server can be fetched back
 * as a password through this class.
 */
package com.bratevik.carecontrol.io.model;

import com.google.gson.annotations.SerializedName;

/**
 * The account's fields, both ways (GET info, PUT account, POST activation). JSON names follow
 * the keys of {@link AccountFieldsAccess}.
 */
public class AccountInfo {
    /**
     * Sent and read under the JSON key username, while the Java side calls it login.
     */
    @SerializedName("username") private String login;
    /**
     * The JSON key npi maps to this field.
     */
    @SerializedName("npi") private String providerId;
    /**
     * A primitive, so a key missing from the JSON reads as 0, not null; the same holds for
     * pinPeriod.
     */
    private int role;
    /**
     * Group ids. When the JSON has no groups key, Gson leaves this null, and getGroups hides that.
     */
    private int[] groups;
    private String firstName, lastName, email, employeeNum, department, protocolGroup, position,
            officePhone, mobilePhone, profDegree, trainingLevel, avatar;
    /**
     * Written under the key plainPassword. It has no getter and stays null unless setPassword is
     * called before the object is sent.
     */
    @SerializedName("plainPassword") private Password password;
    private int pinPeriod;

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getProviderId() { return providerId; }
    public void setProviderId(String providerId) { this.providerId = providerId; }
    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }
    /**
     * Returns a new empty array when no groups were read, so callers can loop without a null
     * check. A stored array is returned as it is, so changes made to it change this object.
     */
    public int[] getGroups() { return groups != null ? groups : new int[0]; }
    public void setGroups(int[] groups) { this.groups = groups; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getEmployeeNum() { return employeeNum; }
    public void setEmployeeNum(String employeeNum) { this.employeeNum = employeeNum; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getProtocolGroup() { return protocolGroup; }
    public void setProtocolGroup(String protocolGroup) { this.protocolGroup = protocolGroup; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getOfficePhone() { return officePhone; }
    public void setOfficePhone(String officePhone) { this.officePhone = officePhone; }
    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
    public String getProfDegree() { return profDegree; }
    public void setProfDegree(String profDegree) { this.profDegree = profDegree; }
    public String getTrainingLevel() { return trainingLevel; }
    public void setTrainingLevel(String trainingLevel) { this.trainingLevel = trainingLevel; }
    public String getAvatar() { return avatar; }
    public void setPassword(Password password) { this.password = password; }
    public int getPinPeriod() { return pinPeriod; }
    public void setPinPeriod(int pinPeriod) { this.pinPeriod = pinPeriod; }
}
