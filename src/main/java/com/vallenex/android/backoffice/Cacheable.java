/*
 * Defines an expiry test over a millisecond timestamp. The default counts any timestamp older than
 * now minus ItvEdgeManager.CACHE_EXPIRE_MILLIS as expired.
 */
package com.vallenex.android.backoffice;

public interface Cacheable {

    public static final Cacheable DEFAULT = new Cacheable() {
        @Override
        public boolean isExpired(long timeStamp) {
            return timeStamp < (System.currentTimeMillis() - ItvEdgeManager.CACHE_EXPIRE_MILLIS);
        }
    };

    public boolean isExpired(long timeStamp);
}
