package com.zalriro.download;

/**
 * 下载监听
 */
public interface DownloadListener {
    /**
     * Receives the saved file path and, as type, the length the server announced
     * (Content-Length); failures get only a message.
     */
    void onSuccess(String path, int type);

    void onFailure(String msg);
}
