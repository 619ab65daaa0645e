/*
 * Carries a per-field access level for an account's profile fields, each one of ACCESS_NONE,
 * ACCESS_READ or ACCESS_WRITE. The fields are private and read only through getters. No
 * constructor or setter here assigns them, so an instance not filled by deserialization reports 0,
 * ACCESS_NONE, for every field. AccountInfoResult pairs these levels with the AccountInfo they
 * govern.
 */
package com.bratevik.carecontrol.io.model;

public class AccountFieldsAccess {

    /**
     * Levels rise from 0 to 2. A field absent from the input stays 0, which reads as no access.
     */
    public static final int ACCESS_NONE = 0;
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;

    private int username;
    private int groups;
    private int npi;
    private int role;
    private int firstName;
    private int lastName;
    private int email;
    private int employeeNum;
    private int department;
    private int protocolGroup;
    private int position;
    private int officePhone;
    private int profDegree;
    private int trainingLevel;
    /**
     * Like the other fields, this holds an access level for the password field, not a password.
     */
    private int plainPassword;
    private int pinPeriod;
    private int avatar;
    private int mobilePhone;

    public int getNpi() {
        return npi;
    }

    public int getRole() {
        return role;
    }

    public int getGroups() {
        return groups;
    }

    public int getFirstName() {
        return firstName;
    }

    public int getLastName() {
        return lastName;
    }

    public int getEmail() {
        return email;
    }

    public int getUsername() {
        return username;
    }

    public int getEmployeeNum() {
        return employeeNum;
    }

    public int getDepartment() {
        return department;
    }

    public int getProtocolGroup() {
        return protocolGroup;
    }

    public int getPosition() {
        return position;
    }

    public int getOfficePhone() {
        return officePhone;
    }

    public int getProfDegree() {
        return profDegree;
    }

    public int getTrainingLevel() {
        return trainingLevel;
    }

    public int getPlainPassword() {
        return plainPassword;
    }

    public int getPinPeriod() {
        return pinPeriod;
    }

    public int getAvatar() {
        return avatar;
    }

    public int getMobilePhone() {
        return mobilePhone;
    }
}
