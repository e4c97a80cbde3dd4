package com.xuehai.provider.core.db;

import android.content.Context;

import com.xh.xhcore.common.config.StandInSettings;

/**
 * Stand-in for the maker's user content provider (the signed-in user of the maker's launcher).
 * The user comes from {@link StandInSettings#userId()} (system property aitutor.user.id, env
 * AITUTOR_USER_ID, default 10001); the same user is behind com.xh.common.manager.UserManager.
 */
public final class CPVDUserData {
    private CPVDUserData() {
    }

    /** The signed-in user, or null when the configured id is not a number. */
    public static User getUser(Context context) {
        try {
            return new User(Long.parseLong(StandInSettings.userId()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A signed-in user. */
    public static class User {
        private final long userId;

        public User(long userId) {
            this.userId = userId;
        }

        public long getUserId() {
            return userId;
        }
    }
}
