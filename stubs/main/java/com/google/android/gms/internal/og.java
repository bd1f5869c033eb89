package com.google.android.gms.internal;

// Stand-in for the Play services annotation that ll carries (an obfuscated type no registry here serves).
public @interface og {
}
