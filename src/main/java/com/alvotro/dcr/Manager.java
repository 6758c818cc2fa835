/*
 * Declares one public no-argument method, meth, whose body is empty.
 */
package com.alvotro.dcr;

public class Manager {

    public void meth() {
    }
}
