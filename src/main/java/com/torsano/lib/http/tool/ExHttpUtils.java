/*
 * Gathers small helpers used across the library: null-or-empty checks, a lowercase hex MD5 of a
 * string's UTF-8 bytes, reading a stream fully into a byte array, closing without errors, and
 * routing upload or download progress to callbacks, optionally on the main thread.
 */
package com.torsano.lib.http.tool;

import android.os.Handler;
import android.os.Looper;

import com.torsano.lib.http.ExHttp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;

/**
 * 描述：Http工具类
 */
public class ExHttpUtils {

    public static boolean isEmpty(Object object) {
        // For a plain Object, only null counts as empty.
        return object == null;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 字符串的MD5值(小写十六进制)
     */
    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Formatter prints a Byte as unsigned for %x, so -1 becomes ff and every byte
                // takes exactly two digits.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 读取全部流内容, size 仅作为缓冲区的初始大小
     */
    public static byte[] inputStreamToBytes(InputStream is, long size) throws IOException {
        // A size of 0, a negative size, or one of Integer.MAX_VALUE or more starts the buffer at
        // 1024. The array grows as needed either way, so a wrong size only costs extra copying.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size > 0 && size < Integer.MAX_VALUE ? (int) size : 1024);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are dropped, so this can be called from finally blocks without
                // hiding an earlier exception.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 进度回传: 上传或下载的回调在主线程收到 onInitialize(initialize 为 true) 或 onProgress
     */
    public static void postProgress(final ExHttp.RequestCallback callback, final boolean initialize, final long size) {
        // Each call makes a Handler on the main looper, so this can be called from any thread and
        // the callback still runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onProgress(callback, initialize, size);
            }
        });
    }

    /**
     * UploadCallback 与 DownloadCallback 的方法相同, 按回调的类型调用
     */
    public static void onProgress(ExHttp.RequestCallback callback, boolean initialize, long size) {
        // Upload is checked first, so a callback that implements both interfaces receives only the
        // upload calls.
        if (callback instanceof ExHttp.UploadCallback) {
            if (initialize) {
                ((ExHttp.UploadCallback) callback).onInitialize(size);
            } else {
                ((ExHttp.UploadCallback) callback).onProgress(size);
            }
        } else if (callback instanceof ExHttp.DownloadCallback) {
            if (initialize) {
                ((ExHttp.DownloadCallback) callback).onInitialize(size);
            } else {
                ((ExHttp.DownloadCallback) callback).onProgress(size);
            }
        }
    }
}
