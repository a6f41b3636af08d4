package com.pelrotec.livetv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrotec.livetv.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SourceResolver against the stand-in's answers: 302, a playlist body, JSON, text, 404. */
public class ResolverTest extends AppTest {

    private static final String BASE = "http://127.0.0.1:18080";

    private static SourceResolver.Result resolve(String path) {
        Context ctx = RuntimeEnvironment.getApplication();
        return SourceResolver.resolveResult(ctx, BASE + path, 0, null);
    }

    @Test
    public void eachAnswerFormYieldsThePlayableAddress() {
        SourceResolver.Result redirect = resolve("/ningboTV.php?id=nbtv4");
        assertEquals(BASE + "/hls/index.m3u8", redirect.url);
        assertTrue(redirect.hls);
        SourceResolver.Result body = resolve("/hls/index.m3u8");
        assertEquals(BASE + "/hls/index.m3u8", body.url);
        assertTrue(body.hls);
        assertEquals(BASE + "/hls/index.m3u8?from=json", resolve("/jsonurl.txt").url);
        assertEquals(BASE + "/hls/index.m3u8?from=text", resolve("/texturl.txt").url);
        assertNull(resolve("/missing.txt"));
    }
}
