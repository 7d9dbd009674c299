/*
 * Stand-in (test double) for the image and streaming servers the app's content points at: "/images/..."
 * answers a solid-colour PNG drawn in code at the size the app's image URL asks for (ItvEdgeManager builds
 * prefix/w/h/x/y/suffix.format), "/media/..." answers tiny HLS playlists and segments that only the VisualOn
 * player stand-in consumes (nothing decodes them). Replaces the real image and streaming servers.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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
     * "kind/id.m3u8": a master playlist naming the channel's audio and subtitle renditions when it has some,
     * else a three-segment playlist (endless for live); "kind/id-n.ts": a tiny segment.
     */
    private Http.Response media(String path) {
        if (path.endsWith(".m3u8")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".m3u8".length());
            Catalog.Channel ch = channelOf(path, name);
            if (ch != null && (!ch.audio.isEmpty() || !ch.subtitles.isEmpty())) {
                return master(name, ch);
            }
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) {
                sb.append("#EXTINF:10.0,\n").append(name).append('-').append(i).append(".ts\n");
            }
            if (!path.startsWith("live/")) {
                sb.append("#EXT-X-ENDLIST\n");
            }
            return new Http.Response(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.endsWith(".ts")) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            return new Http.Response(200, "video/mp2t", packet);
        }
        return Http.Response.text(404, "no such media " + path);
    }

    /** The channel whose stream the playlist is: live/channelId, or catchup/programmeId (catch-up and restart). */
    private Catalog.Channel channelOf(String path, String name) {
        if (path.startsWith("live/")) {
            try {
                return catalog.channelById.get(Integer.parseInt(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        Catalog.Programme p = path.startsWith("catchup/") ? catalog.programme(name) : null;
        return p != null ? p.channel : null;
    }

    /** One #EXT-X-MEDIA line per rendition (the first audio is the default), over the stream's one variant. */
    private static Http.Response master(String name, Catalog.Channel ch) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        for (int i = 0; i < ch.audio.size(); i++) {
            rendition(sb, "AUDIO", "audio", ch.audio.get(i), i == 0, name);
        }
        for (String language : ch.subtitles) {
            rendition(sb, "SUBTITLES", "subs", language, false, name);
        }
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720")
                .append(ch.audio.isEmpty() ? "" : ",AUDIO=\"audio\"").append(ch.subtitles.isEmpty() ? "" : ",SUBTITLES=\"subs\"")
                .append('\n').append(name).append("-video.m3u8\n");
        return new Http.Response(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void rendition(StringBuilder sb, String type, String group, String language, boolean isDefault, String name) {
        sb.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(group)
                .append("\",LANGUAGE=\"").append(language)
                .append("\",NAME=\"").append(Locale.forLanguageTag(language).getDisplayLanguage(Locale.ENGLISH))
                .append("\",DEFAULT=").append(isDefault ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"")
                .append(name).append('-').append(group).append('-').append(language).append(".m3u8\"\n");
    }
}
