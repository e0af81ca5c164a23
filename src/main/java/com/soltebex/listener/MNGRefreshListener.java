package com.soltebex.listener;

/**
 * Reports whether a refresh of an ad succeeded or failed.
 */
public interface MNGRefreshListener {

    /**
     * User should override this callback on Refresh Sucess
     */
    void onRefreshSucceed();

    /**
     * User should override this callback on Refresh Error
     *
     * @param error the refresh error
     */
    void onRefreshFailed(Exception error);
}
