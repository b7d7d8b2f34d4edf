/*
 * Stand-in for the Tencent X5 SDK's TbsListener (X5 core download/install callbacks).
 */
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int status);

    void onInstallFinish(int status);

    void onDownloadProgress(int progress);
}
