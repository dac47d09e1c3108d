// Stand-in for the Audience Network SDK (com.facebook.ads), an ad service that no registry here
// serves: only what imgview calls, so that its ad code runs with no network and no account.
package com.facebook.ads;

public class AdError {
}
