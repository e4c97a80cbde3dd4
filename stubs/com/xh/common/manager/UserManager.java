package com.xh.common.manager;

import com.xh.xhcore.common.config.StandInSettings;

/**
 * Stand-in for the shared module's signed-in user holder. The user id comes from
 * StandInSettings.userId() (system property aitutor.user.id, env AITUTOR_USER_ID, default 10001),
 * the same user as CPVDUserData.getUser(context). The maker's account service that knows the
 * school, user type and name is not part of this stand-in: those report no school, a student and
 * no name.
 */
public class UserManager {
    /** User type of a student. */
    public static final int USER_TYPE_STUDENT = 1;

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public String getUserId() {
        return StandInSettings.userId();
    }

    public boolean isEmpty() {
        String userId = getUserId();
        return userId == null || userId.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public String getSchoolId() {
        return null;
    }

    public int getUserType() {
        return USER_TYPE_STUDENT;
    }

    public String getUserName() {
        return null;
    }
}
