/*
 * A contact read from the phone: name, phone number and id. The fields are set by the constructor
 * or the setters and are read back only through toString, whose exact text the contacts test
 * compares against.
 */
package com.lanrovio.common.bean;

public class YcAdressBook {
    private String userName;
    private String phoneNum;
    private String id;

    public YcAdressBook(String userName, String phoneNum, String id) {
        this.userName = userName;
        this.phoneNum = phoneNum;
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "YcAdressBook{userName=" + userName + ", phoneNum=" + phoneNum + ", id=" + id + "}";
    }
}
