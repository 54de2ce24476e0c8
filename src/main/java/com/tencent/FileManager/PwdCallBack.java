/*
 * Callbacks for a successful password check or a successful password set.
 */
package com.tencent.FileManager;

public interface PwdCallBack {

    void onPwdCheckSuccess();
    
    void onPwdSetSuccess();
}
