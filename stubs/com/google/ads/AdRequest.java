// Stand-in for the AdMob SDK 6 ad request (not here): it asks for nothing.
package com.google.ads;

public class AdRequest {
}
