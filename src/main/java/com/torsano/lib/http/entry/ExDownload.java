/*
 * Holds a download's paths, size and progress, and has helpers that split a File into its name,
 * folder and extension. The Builder fixes the in-progress path as folder/name.dl0 and records the
 * final extension. The size, progress and override fields are left for the caller to fill.
 */
package com.torsano.lib.http.entry;

import com.torsano.lib.http.ExHttp;
import com.torsano.lib.http.tool.ExHttpUtils;

import java.io.File;

/**
 * Description: 文件的下载信息
 */
public class ExDownload {

    /**
     * 未指定文件时的下载名称
     */
    public static final String CONSTANT_DEFAULT_NAME = "download";

    /**
     * 下载中的文件路径 (目录/名称.dl0), 下载完成后改为 ext 结尾
     */
    public String saveFilePath;

    /**
     * 下载完成后的扩展名, 如 ".zip"
     */
    public String ext;

    /**
     * 已存在的下载文件是否覆盖, 否则续传
     */
    public boolean isOverride;

    /**
     * 文件总大小
     */
    public long totalSize;

    /**
     * 当前已下载大小
     */
    public long currSize;

    /**
     * 当前进度 0~100
     */
    public int currProgress;

    /**
     * 文件名称, 不含扩展名
     */
    public static String getName(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // Only a dot after the first character counts: "a.b.zip" gives "a.b", while ".hidden"
        // stays whole.
        return index > 0 ? name.substring(0, index) : name;
    }

    /**
     * 文件所在目录, 没有时为空
     */
    public static String getSaveFilePath(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        // Using the absolute form gives a bare name such as "x.zip" the working directory as its
        // parent.
        return parent == null ? "" : parent.getPath();
    }

    /**
     * 文件扩展名, 如 ".zip", 没有时为空
     */
    public static String getExt(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // Uses the same dot rule as getName, so getName plus getExt rebuilds the name; for
        // example, "a.tar.gz" gives ".gz".
        return index > 0 ? name.substring(index) : "";
    }

    /**
     * 下载信息的构建器
     */
    public static class Builder {
        private final String mFileName;
        private final String mSave;
        private final String mExt;

        /**
         * @param name     下载名称
         * @param fileName 保存的文件名称, 不含扩展名
         * @param save     保存目录, 为空时使用应用的缓存目录
         * @param ext      下载完成后的扩展名
         */
        public Builder(String name, String fileName, String save, String ext) {
            // A null or empty file name falls back to the download name.
            mFileName = ExHttpUtils.isEmpty(fileName) ? name : fileName;
            mSave = save;
            mExt = ext;
        }

        public ExDownload build() {
            ExDownload download = new ExDownload();
            // A null or empty folder means the app's cache dir, which needs ExHttp's context to be
            // available at build time.
            File folder = ExHttpUtils.isEmpty(mSave) ? ExHttp.getContext().getCacheDir() : new File(mSave);
            // Only the .dl0 path is set here; ext is stored for later, and the size and progress
            // fields stay 0.
            download.saveFilePath = new File(folder, mFileName + ".dl0").getPath();
            download.ext = mExt;
            return download;
        }
    }
}
