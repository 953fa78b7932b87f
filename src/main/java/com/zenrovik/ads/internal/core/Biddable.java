/*
 * The comparison an ad offer makes, either against another offer of the same type or against a
 * numeric bid.
 */
package com.zenrovik.ads.internal.core;

public interface Biddable<T> {
    /**
     * @return whether this wins against the other
     */
    boolean bidding(T other);

    /**
     * @return whether this meets the bid
     */
    boolean bidding(double other);
}
