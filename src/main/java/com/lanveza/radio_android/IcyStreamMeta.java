package com.lanveza.radio_android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY metadata of a live stream: asks the server for it ("Icy-MetaData: 1"), skips the
 * first icy-metaint audio bytes and parses the StreamTitle of the metadata block that follows.
 * The title is decoded as ISO-8859-1; callers re-decode it as UTF-8.
 */
public class IcyStreamMeta {
    private URL streamUrl;
    private String streamTitle;

    public URL getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** The title read by the last refreshMeta, or null before one succeeded. */
    public String getStreamTitle() {
        return streamTitle;
    }

    public void refreshMeta() throws IOException {
        URLConnection con = streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        try (InputStream stream = con.getInputStream()) {
            String metaInt = con.getHeaderField("icy-metaint");
            if (metaInt == null) return;
            long skip = Long.parseLong(metaInt.trim());
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) {
                    if (stream.read() < 0) return;
                    skipped = 1;
                }
                skip -= skipped;
            }
            int length = stream.read() * 16;
            if (length <= 0) return;
            byte[] meta = new byte[length];
            new DataInputStream(stream).readFully(meta);
            // DOTALL: UTF-8 bytes read as ISO-8859-1 can give U+0085, which '.' alone does not match.
            Matcher m = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL).matcher(new String(meta, StandardCharsets.ISO_8859_1));
            if (m.find()) streamTitle = m.group(1);
        }
    }
}
