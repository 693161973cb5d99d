/*
 * Callback fired once an update has finished successfully.
 */
package com.zalriro.download;

/**
 * 更新监听
 */
public interface UpdateListener {
     void onUpdateSuccess();
}
