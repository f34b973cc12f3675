// Stand-in for me.weishu.reflection.Reflection (FreeReflection): the app uses no hidden APIs, so
// unseal does nothing and reports success.
package me.weishu.reflection;

import android.content.Context;

public class Reflection {
    public static int unseal(Context context) {
        return 0;
    }
}
