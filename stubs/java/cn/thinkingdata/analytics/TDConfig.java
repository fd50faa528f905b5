// Local stand-in for the ThinkingData SDK's TDConfig (not the real SDK).
package cn.thinkingdata.analytics;

import android.content.Context;

public class TDConfig {
    public final String appId;
    public final String serverUrl;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId, serverUrl);
    }
}
