/*
 * Callbacks for a rewarded video's lifecycle: loaded, appeared, clicked, closed and errors, plus
 * the reward the user earned.
 */
package com.soltebex.listener;

import com.soltebex.models.MAdvertiseVideoReward;

public interface MAdvertiseRewardedVideoListener {

    void onRewardedVideoError(Exception error);

    void onRewardedVideoLoaded();

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();

    void onRewardedVideoAppeared();

    void onUserRewardEarned(MAdvertiseVideoReward reward);
}
