// Stand-in for the GCloud voice engine's com.tencent.gcloud.voice.GCloudVoiceEngine (not the real
// library): a plain engine whose init succeeds (0) and does nothing else.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {

    private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return INSTANCE;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }
}
