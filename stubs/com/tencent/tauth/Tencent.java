// Stand-in for the Tencent QQ SDK entry com.tencent.tauth.Tencent: a sign-in service that is not
// rebuilt here. There is no QQ client to sign in with, so login answers through the listener with
// an error; it never reports a success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {
    public final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "QQ 客户端不可用", "no QQ client (SDK stand-in)"));
        return -1;
    }
}
