/*
 * Checks SourceResolver against the local HTTP server on port 18080. A redirect, a playlist served
 * directly, a JSON body and a plain-text body must each map to the playable address, and a 404
 * must map to null. Two asynchronous resolves of one playlist address, started together, must both
 * receive it.
 */
package com.pelrotec.livetv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrotec.livetv.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Only the url is checked for the JSON and text answers; the query suffix shows which body
        // form produced the address.
        assertEquals(BASE + "/hls/index.m3u8?from=json", resolve("/jsonurl.txt").url);
        assertEquals(BASE + "/hls/index.m3u8?from=text", resolve("/texturl.txt").url);
        assertNull(resolve("/missing.txt"));
    }

    @Test
    public void aSecondResolveOfAnAddressInFlightGetsItsAnswerToo() throws Exception {
        final List<String> got = new ArrayList<>();
        for (int i = 0; i < 2; i++) {   // a playlist is not cached: the second must not read FAIL
            // Both calls are issued back to back, before any answer can arrive, so the second
            // starts while the first is still in flight.
            SourceResolver.resolveAsync(RuntimeEnvironment.getApplication(), BASE + "/hls/index.m3u8", got::add);
        }
        runFor(3000);
        assertEquals(Arrays.asList(BASE + "/hls/index.m3u8", BASE + "/hls/index.m3u8"), got);
    }
}
