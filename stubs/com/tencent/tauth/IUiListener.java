// Stand-in for the Tencent QQ SDK (open_sdk) listener interface com.tencent.tauth.IUiListener:
// a sign-in service that is not rebuilt here. Only what this app calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
