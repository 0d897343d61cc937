// Stand-in for Agora RTC (RtcEngine): no video service here. The engine records the settings it is given, makes
// plain renderer views, and reports joining and leaving a channel to its handler on the main looper.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Keeps the settings it is given and posts join and leave callbacks on the main looper, but
 * carries no audio or video.
 */
public class RtcEngine {
    private final Context context;
    private final String appId;
    private final IRtcEngineEventHandler handler;
    private VideoEncoderConfiguration videoEncoderConfiguration;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private String channelName;
    private String token;
    private int uid;
    private long joinedAt;
    private VideoCanvas localVideo;
    private final Map<Integer, VideoCanvas> remoteVideos = new HashMap<>();
    private boolean localAudioMuted;
    private boolean remoteAudioMuted;
    private boolean beautyEnabled;
    private BeautyOptions beautyOptions;
    private boolean frontCamera = true;
    private int channelProfile;
    private boolean videoEnabled;

    private RtcEngine(Context context, String appId, IRtcEngineEventHandler handler) {
        this.context = context;
        this.appId = appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(context.getApplicationContext(), appId, handler);
    }

    /**
     * A plain SurfaceView into which nothing is ever drawn, unlike Agora's renderer view.
     */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        videoEncoderConfiguration = configuration;
    }

    public void joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        this.token = token;
        this.channelName = channelName;
        // A uid of 0 gets a random one from 1 up, where Agora's service assigns it.
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final int joinedUid = uid;
        post(() -> handler.onJoinChannelSuccess(channelName, joinedUid, (int) (SystemClock.elapsedRealtime() - joinedAt)));
    }

    public void leaveChannel() {
        if (channelName == null) return;
        channelName = null;
        remoteVideos.clear();
        // The stats passed on leaving are all zero.
        post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) remoteVideos.remove(canvas.uid);
        else remoteVideos.put(canvas.uid, canvas);
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void muteAllRemoteAudioStreams(boolean muted) {
        remoteAudioMuted = muted;
    }

    public void muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
    }

    public void setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }
}
