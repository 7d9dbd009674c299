/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL;
import static com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

/**
 * A player that reads no media: it keeps the state a player would have and moves the position by
 * the clock while playing. Events are posted to the main thread in the order a player sends them:
 * open finished after open(); video size and render start on the first start() of a stream; seek
 * complete after each setPosition(); play complete when the position reaches the duration. open()
 * reads the stream's HLS playlists: the audio and subtitle tracks are the renditions (#EXT-X-MEDIA
 * lines) of the master playlist, the default rendition (else the first audio) in use; the picture
 * size is the RESOLUTION of its first variant (#EXT-X-STREAM-INF); the duration is the sum of the
 * #EXTINF lines of the media playlist (the variant's, or the URL's own when it is one). A playlist
 * without #EXT-X-ENDLIST is live: the position runs on from where it starts or is set, the live
 * edge is where it plays (the maximum position) and it never completes. A stream whose playlists
 * cannot be read has no tracks, size or length and plays as live.
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {
    private static final String VERSION = "stand-in";
    /** How long reading the playlist may wait for the server, in milliseconds. */
    private static final int TIMEOUT = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playComplete = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0, 0);
        }
    };
    private VOCommonPlayerListener listener;
    private SurfaceView view;
    private String url;
    private VOOSMPType.VO_OSMP_STATE state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
    private boolean renderStarted;
    /**
     * The position when the clock was last read, and the clock time then (while playing).
     */
    private long position;
    private long clockAtPosition;
    /** The stream's length in milliseconds, whether it is live, and its picture size (0 when unknown). */
    private long duration;
    private boolean live;
    private int videoWidth;
    private int videoHeight;
    private boolean subtitleEnabled;
    private int audioIndex = -1;
    private int subtitleIndex = -1;
    private int selectedAudio = -1;
    private int selectedSubtitle = -1;
    /** The stream's renditions: attribute name to value of each #EXT-X-MEDIA line, by type. */
    private final List<Map<String, String>> audioTracks = new ArrayList<>();
    private final List<Map<String, String>> subtitleTracks = new ArrayList<>();

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        this.listener = listener;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_ERR_NONE;
    }

    /**
     * Refused, always: the stand-in has no licence server.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_ERR_LICENSE_FAIL;
    }

    /**
     * Refused, always: the stand-in has no licence server.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreAgreedLicense(String license) {
        return VO_OSMP_ERR_LICENSE_FAIL;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setInitialBufferingTime(int time) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setMaxBufferingTime(int time) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE addConfiguration(String configuration) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module) {
        return VERSION;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setView(SurfaceView view) {
        this.view = view;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        close();
        this.url = url;
        live = true;
        try {
            read(new URL(url));
        } catch (IOException | RuntimeException e) {
            audioTracks.clear();
            subtitleTracks.clear();
            duration = 0;
            videoWidth = 0;
            videoHeight = 0;
        }
        audioIndex = audioTracks.isEmpty() ? -1 : Math.max(0, defaultIndex(audioTracks));
        subtitleIndex = defaultIndex(subtitleTracks);
        send(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_ERR_NONE.getValue(), 0);
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE start() {
        if (url == null || state == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return VO_OSMP_ERR_NONE;
        }
        state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
        clockAtPosition = SystemClock.elapsedRealtime();
        scheduleComplete();
        if (!renderStarted) {
            renderStarted = true;
            if (videoWidth > 0 && videoHeight > 0) {
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_SIZE_CHANGED, videoWidth, videoHeight);
            }
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0, 0);
        }
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE pause() {
        if (state == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            position = getPosition();
            state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
            handler.removeCallbacks(playComplete);
        }
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE stop() {
        state = VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        position = 0;
        handler.removeCallbacks(playComplete);
        return VO_OSMP_ERR_NONE;
    }

    /**
     * Events of the closed stream still pending are dropped; the listener and the view stay.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE close() {
        stop();
        handler.removeCallbacksAndMessages(null);
        url = null;
        renderStarted = false;
        audioIndex = -1;
        subtitleIndex = -1;
        selectedAudio = -1;
        selectedSubtitle = -1;
        audioTracks.clear();
        subtitleTracks.clear();
        duration = 0;
        live = false;
        videoWidth = 0;
        videoHeight = 0;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE destroy() {
        close();
        listener = null;
        view = null;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_STATE getPlayerState() {
        return state;
    }

    @Override
    public long getPosition() {
        if (state != VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - clockAtPosition;
        return live ? now : Math.min(duration, now);
    }

    @Override
    public long getMinPosition() {
        return 0;
    }

    @Override
    public long getMaxPosition() {
        return live ? getPosition() : duration;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long setPosition(long position) {
        if (url == null) {
            return getPosition();
        }
        this.position = Math.max(0, live ? position : Math.min(duration, position));
        clockAtPosition = SystemClock.elapsedRealtime();
        if (state == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            scheduleComplete();
        }
        send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, 0, 0);
        return this.position;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        subtitleEnabled = enable;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public int getAudioCount() {
        return audioTracks.size();
    }

    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        return property(audioTracks, index);
    }

    @Override
    public int getSubtitleCount() {
        return subtitleTracks.size();
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return property(subtitleTracks, index);
    }

    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        final int audio = audioIndex;
        final int subtitle = subtitleIndex;
        return new VOOSMPAssetIndex() {
            @Override
            public int getAudioIndex() {
                return audio;
            }

            @Override
            public int getSubtitleIndex() {
                return subtitle;
            }
        };
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index) {
        selectedAudio = index;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        selectedSubtitle = index;
        return VO_OSMP_ERR_NONE;
    }

    /**
     * Only a selection of an existing track takes effect.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE commitSelection() {
        if (selectedAudio >= 0 && selectedAudio < getAudioCount()) {
            audioIndex = selectedAudio;
        }
        if (selectedSubtitle >= 0 && selectedSubtitle < getSubtitleCount()) {
            subtitleIndex = selectedSubtitle;
        }
        selectedAudio = -1;
        selectedSubtitle = -1;
        return VO_OSMP_ERR_NONE;
    }

    private void scheduleComplete() {
        handler.removeCallbacks(playComplete);
        if (!live) {
            handler.postDelayed(playComplete, duration - position);
        }
    }

    /**
     * Posts the event to the listener set when it is delivered.
     */
    private void send(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VOCommonPlayerListener l = listener;
                if (l != null) {
                    l.onVOEvent(id, param1, param2, null);
                }
            }
        });
    }

    /**
     * Reads the playlist at the URL: a master playlist's renditions and first variant, whose media
     * playlist it then reads; a media playlist's segment durations and end.
     */
    private void read(URL playlist) throws IOException {
        String variant = null;
        HttpURLConnection connection = (HttpURLConnection) playlist.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> rendition = attributes(line);
                    if ("AUDIO".equals(rendition.get("TYPE"))) {
                        audioTracks.add(rendition);
                    } else if ("SUBTITLES".equals(rendition.get("TYPE"))) {
                        subtitleTracks.add(rendition);
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:") && variant == null) {
                    String[] size = attributes(line).getOrDefault("RESOLUTION", "0x0").split("x");
                    videoWidth = Integer.parseInt(size[0]);
                    videoHeight = Integer.parseInt(size[1]);
                    variant = in.readLine();
                } else if (line.startsWith("#EXTINF:")) {
                    duration += Math.round(1000 * Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    live = false;
                }
            }
        } finally {
            connection.disconnect();
        }
        if (variant != null) {
            read(new URL(playlist, variant.trim()));
        }
    }

    /** The attributes of an HLS tag line, name to value. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return attributes;
    }

    /** The index of the rendition marked DEFAULT=YES, or -1. */
    private static int defaultIndex(List<Map<String, String>> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            if ("YES".equals(tracks.get(i).get("DEFAULT"))) {
                return i;
            }
        }
        return -1;
    }

    /** Value 0 is the rendition's NAME, value 1 its LANGUAGE (its NAME when it has none). */
    private static VOOSMPAssetProperty property(List<Map<String, String>> tracks, int index) {
        if (index < 0 || index >= tracks.size()) {
            return NO_PROPERTIES;
        }
        final Map<String, String> rendition = tracks.get(index);
        return new VOOSMPAssetProperty() {
            @Override
            public int getPropertyCount() {
                return 2;
            }

            @Override
            public Object getValue(int index) {
                String name = rendition.get("NAME");
                String language = rendition.get("LANGUAGE");
                return index == 0 ? name : index == 1 ? (language != null ? language : name) : null;
            }
        };
    }

    /** An attribute of an HLS tag: NAME="quoted" or NAME=plain. */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");

    private static final VOOSMPAssetProperty NO_PROPERTIES = new VOOSMPAssetProperty() {
        @Override
        public int getPropertyCount() {
            return 0;
        }

        @Override
        public Object getValue(int index) {
            return null;
        }
    };
}
