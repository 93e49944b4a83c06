// Stand-in for the Cocos engine's script runner: there is no script engine here, so each script
// the game is sent is logged under the tag TAG, where a run can read it.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJsEval";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
