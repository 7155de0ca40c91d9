/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

public class AdEvents {
    /** Receives ad events; this stand-in sends none. */
    public interface AdListener {
    }
}
