package org.syvarel.hybridx.update.download;

/**
 * 安装包下载的回调。
 */
public interface DownloadListener
{
    /** 下载失败。 */
    void onFailed();

    /** 下载进度，0–100。 */
    void onProgress(int progress);

    /**
     * 下载完成（主线程）。
     *
     * @param downloadType 0 主程序 apk，1 h5 包
     * @param dir 文件所在目录
     * @param fileName 文件名
     */
    void onSuccess(int downloadType, String dir, String fileName);
}
