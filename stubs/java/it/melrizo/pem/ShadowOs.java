/*
 * Stand-in for the device's libc behind android.system.Os.setenv, which changes nothing under
 * Robolectric: this shadow, registered in robolectric.properties, sets the real process environment
 * through stubs/jni/native-lib.c, so the node child that it starts inherits the MELRIZO_* variables.
 */
package it.melrizo.pem;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {

    static {
        System.loadLibrary("native-lib");
    }

    @Implementation
    protected static native void setenv(String nome, String valore, boolean sovrascrivi);
}
