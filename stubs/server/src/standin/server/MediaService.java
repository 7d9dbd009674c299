/*
 * Stand-in (test double) for the image and streaming servers the app's content points at: "/images/..."
 * answers a solid-colour PNG drawn in code at the size the app's image URL asks for (ItvEdgeManager builds
 * prefix/w/h/x/y/suffix.format), "/media/..." answers HLS playlists as long as each title, episode, trailer and
 * programme in the data (live: a sliding window), over tiny segments that only the VisualOn player stand-in
 * consumes (nothing decodes them). Replaces the real image and streaming servers.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

final class MediaService implements Http.Service {
    private static final int MAX_SIDE = 1920;

    private final Catalog catalog;

    MediaService(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public Http.Response handle(Http.Request r) throws IOException {
        if (!r.isGet()) {
            return null;
        }
        if (r.path.startsWith("/images/")) {
            return image(r.path.substring("/images/".length()).split("/"));
        }
        if (r.path.startsWith("/media/")) {
            return media(r.path.substring("/media/".length()));
        }
        return null;
    }

    /** "RRGGBB/w/h/x/y/name.format": a w x h PNG of that colour. */
    private Http.Response image(String[] seg) throws IOException {
        int rgb;
        try {
            rgb = Integer.parseInt(seg[0], 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return Http.Response.text(404, "bad colour");
        }
        int w = seg.length > 2 ? side(seg[1]) : 64;
        int h = seg.length > 2 ? side(seg[2]) : 64;
        return new Http.Response(200, "image/png", png(w, h, rgb));
    }

    private static int side(String s) {
        try {
            return Math.max(1, Math.min(MAX_SIDE, Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            return 64;
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * "kind/id.m3u8": the stream's master playlist, naming the audio and subtitle renditions of the channel a
     * programme comes from and one variant, HD or not as the item is; "kind/id.video.m3u8" (and each rendition's
     * "kind/id.audio-xx.m3u8"): its media playlist of 10-second segments, as long as the item in the data (a
     * title's or episode's "minutes" for vod, its "trailerMinutes" for trailer, the programme's for catchup and
     * recording), while live is a sliding window of three segments without an end; "kind/id-n.ts": a tiny segment.
     */
    private Http.Response media(String path) {
        if (path.endsWith(".ts")) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            return new Http.Response(200, "video/mp2t", packet);
        }
        int slash = path.indexOf('/');
        if (slash < 0 || !path.endsWith(".m3u8")) {
            return Http.Response.text(404, "no such media " + path);
        }
        String kind = path.substring(0, slash);
        String name = path.substring(slash + 1, path.length() - ".m3u8".length());
        String id = name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
        Catalog.Programme p = null;
        JSONObject item = null;
        int seconds = 0;
        switch (kind) {
            case "vod":
            case "trailer":
                item = catalog.assets.get(id);
                seconds = item == null ? 0 : 60 * item.optInt(kind.equals("vod") ? "minutes" : "trailerMinutes");
                break;
            case "live":
            case "catchup":
            case "recording":
                p = programme(kind, id);
                item = p == null ? null : p.show;
                seconds = p == null ? 0 : p.durationSeconds();
                break;
            default:
                break;
        }
        if (seconds <= 0) {
            return Http.Response.text(404, "no such media " + path);
        }
        if (id.equals(name)) {
            List<String> none = Collections.emptyList();
            return master(id, p != null ? p.channel.audio : none, p != null ? p.channel.subtitles : none, catalog.flag(item, "hd"));
        }
        boolean live = kind.equals("live");
        long first = live ? System.currentTimeMillis() / 10000 : 0;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (int i = 0; live ? i < 3 : 10 * i < seconds; i++) {
            sb.append("#EXTINF:").append(live ? 10 : Math.min(10, seconds - 10 * i)).append(".0,\n")
                    .append(id).append('-').append(first + i).append(".ts\n");
        }
        if (!live) {
            sb.append("#EXT-X-ENDLIST\n");
        }
        return new Http.Response(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The programme a stream shows: live/channelId's programme on now, catchup/ and recording/programmeId's. */
    private Catalog.Programme programme(String kind, String id) {
        if (!kind.equals("live")) {
            return catalog.programme(id);
        }
        try {
            Catalog.Channel ch = catalog.channelById.get(Integer.parseInt(id));
            return ch == null ? null : ch.at(System.currentTimeMillis());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One #EXT-X-MEDIA line per rendition (the first audio is the default), over the stream's one variant. */
    private static Http.Response master(String id, List<String> audio, List<String> subtitles, boolean hd) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        for (int i = 0; i < audio.size(); i++) {
            rendition(sb, "AUDIO", "audio", audio.get(i), i == 0, id);
        }
        for (String language : subtitles) {
            rendition(sb, "SUBTITLES", "subs", language, false, id);
        }
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(hd ? "3000000,RESOLUTION=1280x720" : "1000000,RESOLUTION=640x360")
                .append(audio.isEmpty() ? "" : ",AUDIO=\"audio\"").append(subtitles.isEmpty() ? "" : ",SUBTITLES=\"subs\"")
                .append('\n').append(id).append(".video.m3u8\n");
        return new Http.Response(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void rendition(StringBuilder sb, String type, String group, String language, boolean isDefault, String name) {
        sb.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(group)
                .append("\",LANGUAGE=\"").append(language)
                .append("\",NAME=\"").append(Locale.forLanguageTag(language).getDisplayLanguage(Locale.ENGLISH))
                .append("\",DEFAULT=").append(isDefault ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"")
                .append(name).append('.').append(group).append('-').append(language).append(".m3u8\"\n");
    }
}
