package com.xh.xhcore.common.config;

/**
 * Settings of the stand-ins for the maker's xhcore/xuehai libraries (not part of the maker's API).
 *
 * <p>The maker's libraries take the micro-service address from a registry and the signed-in user
 * from the launcher's content provider. On this machine both come from these settings instead:
 * <ul>
 *   <li>Server base URL (every server type, e.g. "DA301011", and the upload/download service):
 *       Java system property {@code aitutor.server.url}, else environment variable
 *       {@code AITUTOR_SERVER_URL}, else {@code http://127.0.0.1:18080}.</li>
 *   <li>Signed-in user id (the one user behind both {@code CPVDUserData.getUser(context).getUserId()}
 *       and {@code UserManager.getInstance().getUserId()}): Java system property
 *       {@code aitutor.user.id}, else environment variable {@code AITUTOR_USER_ID}, else
 *       {@code 10001}.</li>
 *   <li>The photo the camera stand-in (com.xh.photoplus) hands back: Java system property
 *       {@code aitutor.camera.image}, else environment variable {@code AITUTOR_CAMERA_IMAGE}, else
 *       {@code stubs/com/xh/photoplus/sample_question.png} relative to the working directory.</li>
 * </ul>
 * Values are read on every call, so a test may change the system properties at run time.
 */
public final class StandInSettings {
    public static final String SERVER_URL_PROPERTY = "aitutor.server.url";
    public static final String SERVER_URL_ENV = "AITUTOR_SERVER_URL";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080";

    public static final String USER_ID_PROPERTY = "aitutor.user.id";
    public static final String USER_ID_ENV = "AITUTOR_USER_ID";
    public static final String DEFAULT_USER_ID = "10001";

    public static final String CAMERA_IMAGE_PROPERTY = "aitutor.camera.image";
    public static final String CAMERA_IMAGE_ENV = "AITUTOR_CAMERA_IMAGE";
    public static final String DEFAULT_CAMERA_IMAGE = "stubs/com/xh/photoplus/sample_question.png";

    private StandInSettings() {
    }

    /** Base URL of the server, without a trailing slash. */
    public static String serverUrl() {
        String url = read(SERVER_URL_PROPERTY, SERVER_URL_ENV, DEFAULT_SERVER_URL);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Id of the signed-in user, as text. */
    public static String userId() {
        return read(USER_ID_PROPERTY, USER_ID_ENV, DEFAULT_USER_ID);
    }

    /** Path of the image file the camera stand-in hands back as its photo. */
    public static String cameraImage() {
        return read(CAMERA_IMAGE_PROPERTY, CAMERA_IMAGE_ENV, DEFAULT_CAMERA_IMAGE);
    }

    private static String read(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv(env);
        }
        if (value == null || value.trim().isEmpty()) {
            value = fallback;
        }
        return value.trim();
    }
}
