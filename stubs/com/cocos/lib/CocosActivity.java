// Stand-in for the Cocos engine's activity: the engine is not rebuilt here, so this is a plain
// Activity for AppActivity to extend, with no game view of its own.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
