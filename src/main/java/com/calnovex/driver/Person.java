/*
 * Plain holder for a pid string, read and written through accessors.
 */
package com.calnovex.driver;

public class Person {
    private String pid;
    private String twitter;


    public String getPid() {
        return pid;
    }
    public void setPid(String pid) {
        this.pid = pid;
    }

}
