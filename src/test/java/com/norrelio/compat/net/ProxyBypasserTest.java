package com.norrelio.compat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.Uri;

import com.norrelio.compat.os.BuildCompat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The global proxy as SignageService sets it: the device's own names are added to the
 * exclusion list unless an entry already matches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyBypasserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String hostname = BuildCompat.ADAPI.getLocalHostname(context);

    private List<String> bypass(String... exclusions) {
        ProxyInfoCompat proxy = new ProxyBypasser(context)
                .apply(new ProxyInfoCompat("proxy.example.test", 8080, Arrays.asList(exclusions)));
        ProxyInfo info = (ProxyInfo) proxy.info;
        assertEquals("proxy.example.test", info.getHost());
        assertEquals(8080, info.getPort());
        return Arrays.asList(info.getExclusionList());
    }

    @Test
    public void localNamesAreAddedUnlessAnEntryMatchesThemWhole() {
        assertEquals(Arrays.asList("localhost", "127.0.0.1", hostname), bypass());
        // case is ignored, "*" stands for any run, a part of a name ("127.0") matches nothing
        assertEquals(Arrays.asList("LocalHost", "*.local", "127.0", "127.0.0.1"),
                bypass("LocalHost", "*.local", "127.0"));
    }

    @Test
    public void pacProxyIsUnchanged() {
        ProxyInfoCompat pac = new ProxyInfoCompat(Uri.parse("http://wpad.example.test/proxy.pac"));
        assertSame(pac, new ProxyBypasser(context).apply(pac));
    }
}
