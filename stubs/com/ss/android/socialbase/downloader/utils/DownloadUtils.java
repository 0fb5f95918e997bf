/*
 * Stand-in for the downloader library: error codes, MD5 and network state.
 */
package com.ss.android.socialbase.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.ss.android.socialbase.downloader.exception.BaseException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class DownloadUtils {
    private static final List<Integer> NETWORK_ERROR_CODES = Arrays.asList(1022, 1041, 1048, 1049, 1055);

    public static boolean isNetworkError(BaseException e) {
        return e != null && NETWORK_ERROR_CODES.contains(e.getErrorCode());
    }

    /** The failure of a request or of reading its answer. */
    public static BaseException toNetworkException(IOException e) {
        if (e instanceof UnknownHostException) {
            return new BaseException(1055, "unknown host: " + e.getMessage());
        }
        if (e instanceof SocketTimeoutException) {
            return new BaseException(1048, "time out: " + e.getMessage());
        }
        return new BaseException(1041, "network io: " + e);
    }

    public static String md5Hex(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
