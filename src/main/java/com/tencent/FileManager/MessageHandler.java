/*
 * Contract for handlers that report whether they consumed a message.
 */
package com.tencent.FileManager;

import android.os.Message;

public interface MessageHandler {
    /**
     * @return true,消息被处理了，否则未被处理
     */
   boolean handleMessage(Message msg);
}
