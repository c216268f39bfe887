// Stand-in for the host platform's API: the logged-in user.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    /**
     * One static id is shared by all threads, unlike the platform, which reads the user from the
     * current request context.
     */
    public static long getCurrentUserId() {
        return currentUserId;
    }

    /** Host: logs a user in (the example and tests set it; 0 = nobody). */
    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }
}
