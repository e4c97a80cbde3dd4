// Stand-in for the maker's common module file helpers (com.xh.common.utils): handwriting (.hw)
// files and downloaded answer files live under the app's external files directory (internal
// files directory when there is no external storage).
package com.xh.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xh.common.base.XHApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class FileUtils {

    private static final String DIR_HANDWRITING = "handwriting";
    private static final String DIR_ANSWER = "answer";
    private static final String HW_SUFFIX = ".hw";

    private FileUtils() {
    }

    /** True for an http or https address. */
    public static boolean checkIsUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String lower = path.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The directory for handwriting files, created when missing. */
    public static String getHandwritingPath() {
        return dir(DIR_HANDWRITING).getAbsolutePath();
    }

    /**
     * Where the file at url is saved locally: one file per url in the answer directory, named by
     * the url's hash and keeping the url's file extension.
     */
    public static String getAnswerFileSavePath(String url) {
        String source = url == null ? "" : url;
        String name = source;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot) : "";
        return new File(dir(DIR_ANSWER), md5(source) + extension).getAbsolutePath();
    }

    /**
     * Writes content to a new .hw file in the handwriting directory.
     *
     * @return the file's path, or null when it could not be written
     */
    public static String writeHandWrite2File(String content) {
        File file = new File(getHandwritingPath(), "hw_" + UUID.randomUUID() + HW_SUFFIX);
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        return write2SD(file, bytes) ? file.getAbsolutePath() : null;
    }

    /** Writes bytes to file, replacing it and creating its directory. */
    public static boolean write2SD(File file, byte[] bytes) {
        if (file == null || bytes == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's text as UTF-8, or null when it cannot be read. */
    public static String readFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static File dir(String name) {
        Context context = XHApplication.mContext;
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
