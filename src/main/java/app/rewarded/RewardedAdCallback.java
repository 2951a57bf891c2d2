package app.rewarded;

import S1.d_2;

/**
 * Typed callback for rewarded ad loads; it adds no members.
 */
public abstract class RewardedAdCallback extends d_2 {
}
