/*
 * Holds the app's fixed switches and server addresses as static final constants, all set when the
 * class loads. Every address joins serverBase with a path. The %s slots in the format strings are
 * filled in the order their comments list; for example, dataUrlFormat with key "abc" becomes
 * serverBase + "/api/categories?token=abc".
 */
package app.core;

/**
 * The app's switches and the addresses of its server. Every address starts with one base
 * address, the system property "obvelio.server" (default: the server on this machine).
 */
public class AppConfig {

    /** A build that lets every user into the full course list; this one is not. */
    public static final boolean isFreeVersion = false;
    /** Lets an unpaid user into a class's lecture list; off. */
    public static final boolean loggedIn = false;
    /** Lists and lessons come from the server. */
    public static final boolean useServer = true;
    /** The lecture list is read from lectureListUrl (true) or lectureListAltUrl (false). */
    public static final boolean useAltLectureApi = true;
    /** The lesson is read from altLectureUrl (true) or lectureUrl (false). */
    public static final boolean useAltLectureUrl = false;
    /** Fetch the "mobile" rather than the "basic" teacher sound. */
    public static final boolean useMobileSound = false;

    /**
     * Read once, when the class loads, and every address below is built from it at that moment.
     * The property therefore has to be set before AppConfig is first touched; changing it later
     * has no effect.
     */
    public static final String serverBase = System.getProperty("obvelio.server", "http://127.0.0.1:8080");

    /** Sign-in, registration and web sign-in pages, followed by "?s=...". */
    public static final String memberUrl = serverBase + "/member/";

    /**
     * These three addresses have no %s slots and no query string, so they are used exactly as
     * written.
     */
    public static final String tokenCheckUrl = serverBase + "/api/token_check";
    public static final String payCheckUrl = serverBase + "/api/pay_check";
    public static final String lastLectureUrl = serverBase + "/api/last_lecture";

    /** Level list; argument: user key. */
    public static final String dataUrlFormat = serverBase + "/api/categories?token=%s";
    /** Class list; arguments: cateno, user key. */
    public static final String LECTURE_URL_FORMAT = serverBase + "/api/classes?cateno=%s&token=%s";
    /** Lecture list; arguments: cateno, classno, user key. */
    public static final String lectureListUrl = serverBase + "/api/lectures?cateno=%s&classno=%s&token=%s";
    /**
     * Holds the very same address as lectureListUrl, so both settings of useAltLectureApi lead to
     * one URL with the same three slots.
     */
    public static final String lectureListAltUrl = lectureListUrl;
    /**
     * Unlike the other list addresses, this one has no slots and carries no user key.
     */
    public static final String FREE_LECTURE_URL = serverBase + "/api/free_lectures";

    /** Lesson; arguments: lecno, user key. */
    public static final String lectureUrl = serverBase + "/api/lecture?lecno=%s&token=%s";
    /** Lesson, followed by the kormov flag. */
    public static final String altLectureUrl = lectureUrl + "&kormov=";
    public static final String startLessonUrl = serverBase + "/api/start_lesson";
    /** Stores a lesson's score. */
    public static final String serverUrl = serverBase + "/api/clear_lesson";
    public static final String checkPatternUrl = serverBase + "/api/check_pattern";
    public static final String sendPcmUrl = serverBase + "/api/send_pcm";
    public static final String CHECK_STUDY_URL = serverBase + "/api/check_study";
    public static final String CHECK_STUDY_RETRY_URL = serverBase + "/api/check_study_retry";
    /** Coupon entry of the volume panel. */
    public static final String couponUrl = serverBase + "/api/coupon";
}
