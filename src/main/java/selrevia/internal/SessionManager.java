/*
 * Tracks session timing and user identity. beginSession starts a System.nanoTime clock, while
 * updateSession and endSession report whole seconds since the last tick to sdk.sessionTracker,
 * each reading resetting the tick. The inner UserLogin class validates UserDetails, stores the
 * user id in prefs and in userInfo, and records login, update and logout events, each while
 * holding the lock on the sdk object.
 */
package selrevia.internal;

class SessionManager extends SdkModule {

    Logger log;
    boolean sessionsEnabled;
    boolean requireVerified;
    /**
     * Set by beginSession, moved forward on each elapsedSeconds call, and reset to 0 by
     * endSession.
     */
    long lastTickNanos = 0;

    final UserLogin userManager;

    public class UserLogin {

        void login(UserDetails userDetails) {
            if (userDetails.userId == null) {
                log.error("User Id must be a non-null value");
                return;
            }

            if (!userDetails.validate(requireVerified, Boolean.FALSE)) {
                return;
            }

            // Holding the sdk lock keeps the id change and the event recording together for any
            // other code that locks on sdk.
            synchronized (SessionManager.this.sdk) {
                setUserId(userDetails.userId);
                SessionManager.this.sdk.getEventTracker().recordWithListener("login", userDetails);
            }
        }

        void updateUser(UserDetails userDetails) {
            if (!userDetails.validate(requireVerified, Boolean.TRUE)) {
                return;
            }

            synchronized (SessionManager.this.sdk) {
                if (userDetails.userId != null) {
                    setUserId(userDetails.userId);
                }
                SessionManager.this.sdk.getEventTracker().recordWithListener("dummy", userDetails);
            }
        }

        /**
         * The logout event is recorded while the stored user id is still present, and only then is
         * the id cleared.
         */
        void logout() {
            synchronized (SessionManager.this.sdk) {
                SessionManager.this.sdk.getEventTracker().record("logout");
                setUserId(null);
            }
        }

        private void setUserId(String userId) {
            // A null id is passed through here on logout.
            SessionManager.this.sdk.store.putOrRemovePref("mauto.user_id", userId);
            SessionManager.this.sdk.userInfo.setUserId(userId);
        }
    }

    SessionManager(SelreVia sdk, AccountConfig accountConfig) {
        super(sdk);

        log = sdk.logger;
        log.info("<MSessions> Initialising");

        sessionsEnabled = accountConfig.sessionsEnabled;
        sdk.manualSessions = accountConfig.manualSessions;
        requireVerified = accountConfig.requireVerified;

        userManager = new UserLogin();
    }

    void endSession(String reason) {
        log.debug("<MSessions> 'endSessionInternal'");

        sdk.sessionTracker.endSession(elapsedSeconds(), reason);

        lastTickNanos = 0;
        sdk.refreshConfig();
    }

    void beginSession() {
        log.debug("<MSessions> 'beginSessionInternal'");

        lastTickNanos = System.nanoTime();
        sdk.sessionTracker.beginSession();
    }

    int elapsedSeconds() {
        long nanos = System.nanoTime();
        long elapsedNanos = nanos - lastTickNanos;
        // Rounds to the nearest second, so 1.4e9 ns gives 1 and 1.5e9 ns gives 2.
        int seconds = (int) Math.round(elapsedNanos / 1.0E9d);
        // Resetting the tick makes successive readings cover separate spans. An update at 10 s
        // followed by an end at 25 s reports 10, then 15.
        lastTickNanos = nanos;

        return seconds;
    }

    void updateSession() {
        log.debug("<MSessions> 'updateSessionInternal'");

        // In manual mode the tick is not advanced here, so the next endSession reports the whole
        // span since the previous tick.
        if (!sdk.manualSessions) {
            sdk.sessionTracker.updateSession(elapsedSeconds());
        }
    }

}
