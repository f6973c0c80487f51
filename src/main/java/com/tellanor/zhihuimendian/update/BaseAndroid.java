/*
 * Holds a global BaseConfig and starts an app update when a newer version is offered. init must
 * run before getBaseConfig, which throws otherwise. checkUpdate compares the offered versionCode
 * with the installed one reported by UpdateManager. It then clears an earlier download with the
 * same file name from the Download folder on external storage, configures the UpdateManager
 * singleton and starts the download. deleteDirWihtFile removes a matching entry that is a folder.
 */
package com.tellanor.zhihuimendian.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class BaseAndroid {

    public static BaseConfig baseConfig;

    public static void init(BaseConfig config) {
        baseConfig = config;
    }

    public static BaseConfig getBaseConfig() {
        if (baseConfig == null) {
            throw new IllegalArgumentException("请先调用init方法");
        }
        return baseConfig;
    }

    public static void checkUpdate(Context context, int versionCode, String versionUrl, String updateMsg, boolean closeBtn) {
        int versionNo = UpdateManager.getInstance().getVersionCode(context);
        // Only a strictly higher code triggers an update; an equal or lower one does nothing.
        if (versionCode > versionNo){
            /** 下载文件 **/
            String savePath = Environment.getExternalStorageDirectory() + "/Download/";
            File downloadPath = new File(savePath);

            if (downloadPath.exists()) {
                // only an earlier download of this update goes, the user's other files stay
                File[] files = downloadPath.listFiles((dir, name) -> name.equals(versionUrl.substring(versionUrl.lastIndexOf("/") + 1).trim()));
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirWihtFile(file);
                    }
                }
            } else {
                /** 创建Download文件 **/
                downloadPath.mkdir();
            }
            // The file name is the text after the last /, so a versionUrl ending in "/app.apk" is
            // saved as "app.apk"; with no / at all, the whole URL is used because lastIndexOf
            // returns -1.
            String fileName = versionUrl.substring(versionUrl.lastIndexOf("/") + 1, versionUrl.length()).trim();
            // The setters prepare the shared UpdateManager and must run before downloadFile, which
            // uses these values.
            UpdateManager.getInstance().setType(1).setUrl(versionUrl).setUpdateMessage(updateMsg).setFileName(fileName);
            UpdateManager.getInstance().downloadFile(context, closeBtn);
        }
    }

    /**
     * Deletes children depth-first and then dir itself, because File.delete fails on a directory
     * that is not empty. A null, missing or non-directory argument is ignored.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWihtFile(file);
        }
        dir.delete();
    }

}
