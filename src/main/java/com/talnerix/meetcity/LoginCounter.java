/*
 * Mutable holder for one integer login count, with the empty constructor and bean accessors that
 * reflection-based mappers such as Firebase's getValue expect.
 */
package com.talnerix.meetcity;

public class LoginCounter {

    int logincounter;

    public LoginCounter() {
    }

    public int getLogincounter() {
        return logincounter;
    }

    public void setLogincounter(int logincounter) {
        this.logincounter = logincounter;
    }

    @Override
    public String toString() {
        return "LoginCounter{" +
                "logincounter=" + logincounter +
                '}';
    }
}
