/*
 * AdLoadCallback subtype that RewardedAdLoadTask passes along with each load.
 */
package app.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdCallback extends AdLoadCallback {
}
