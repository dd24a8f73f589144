// Stand-in for Agora's video beautifier: there is no camera stream here to enhance.
package io.agora.videoprp;

import android.content.Context;

public class AgoraYuvEnhancer {
    public AgoraYuvEnhancer(Context context) {
    }

    public void StartPreProcess() {
    }

    public void StopPreProcess() {
    }
}
