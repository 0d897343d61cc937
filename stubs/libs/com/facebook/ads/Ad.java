// Stand-in for Facebook Audience Network (Ad): an ad, as handed to its listener.
package com.facebook.ads;

public interface Ad {
}
