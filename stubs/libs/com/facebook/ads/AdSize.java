// Stand-in for Facebook Audience Network (AdSize): the banner sizes the app asks for.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
