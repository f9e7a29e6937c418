/*
 * Stand-in for the engine's analytics bridge: only the context it is handed.
 */
package com.diwublog.AnalyticX;

import android.content.Context;

public class AnalyticXBridge {
    public static Context sessionContext;
}
