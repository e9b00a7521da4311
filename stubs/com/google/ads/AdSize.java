// Stand-in for the AdMob SDK 6 banner size (not here).
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
