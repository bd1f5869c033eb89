/*
 * Each instance creates and keeps its own private final object.
 */
package com.google.android.gms.internal;

@og
public class ll
{
    private final Object a;
    
    public ll() {
        super();
        this.a = new Object();
    }
}
