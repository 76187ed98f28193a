/*
 * Drives the content provider the way another app would, through the application's
 * ContentResolver. insert serves as the call, and the text of the returned Uri is the answer.
 * Paths under /configuration read, change and reset the static Configuration, and paths under
 * /traceLog read and clear the trace log; get answers are Base64, which callDecoded undoes.
 * Because Configuration outlives a test, setUp points it at the current application and tearDown
 * resets it. Several tests also reset it first, so that the XML values are their starting point.
 */
package net.zalvovan.contentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import net.zalvovan.Configuration;
import net.zalvovan.Kakao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The provider's paths as another app calls them: ContentResolver.insert on the manifest's
 * authority, with the answer read from the returned Uri (Base64 text or a plain word).
 */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanContentProviderTest {
    /**
     * The path, including any query string, is appended directly to this base.
     */
    private static final String BASE = "content://net.zalvovan.contentProvider";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Configuration is static and may still hold an application of an earlier test.
        Configuration.setContext(RuntimeEnvironment.getApplication());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // leave no custom configuration in force for later test classes
        call("/configuration/reset");
    }

    private String call(String path) {
        // The values argument is null: everything the provider needs travels in the path and
        // query.
        Uri answer = resolver.insert(Uri.parse(BASE + path), null);
        // A null Uri becomes a null answer instead of throwing here.
        return answer == null ? null : answer.toString();
    }

    private String callDecoded(String path) {
        // Only for paths whose answer is Base64 text; plain answers such as "Success" are read
        // with call instead.
        return new String(Base64.decode(call(path), Base64.DEFAULT));
    }

    @Test
    public void sdkVersionNamesSdkGamePackageIapAndPackagedChannels() {
        String answer = callDecoded("/sdkVersion/get");
        // From the first ':' on, so that the SDK's name itself is not spelt here.
        assertEquals(":1.0.0\ngameCode:SAMPLEGAME\npackageName:net.zalvovan\nversionCode:1\nversionName:1.0"
                + "\nIAP:4.1.2\nnaver:4.1.4.1\nkakao:1.3.2\nfacebook:3.23.1\ntwitter:1.13.0",
                answer.substring(answer.indexOf(':')));
    }

    @Test
    public void configurationGetShowsXmlPropertiesThenCustomConfiguration() {
        // Expected shape: a source header, a blank line, then key=value lines from the XML in file
        // order.
        String xml = "at res/xml/nmconfiguration.xml\n\ngameCode=SAMPLEGAME\nzone=dev\nuseLog=true\nuseTraceLog=true"
                + "\nhttpTimeOutSec=10\nauthUrl=http://127.0.0.1:18081\nnaverProfileUrl=http://127.0.0.1:18081/v1/nid/me";
        call("/configuration/reset");
        assertEquals(xml, callDecoded("/configuration/get"));

        // After a set, get keeps the XML section and appends a second section listing exactly the
        // three keys that were set.
        call("/configuration/set?zone=real&useLog=false&useTraceLog=true");
        assertEquals(xml + "\n\nat custom configuration\n\nzone=real\nuseLog=false\nuseTraceLog=true",
                callDecoded("/configuration/get"));
    }

    @Test
    public void configurationSetIsInForce() {
        // Log and the trace log each follow their own switch.
        assertEquals("Success", call("/configuration/set?zone=real&useLog=false&useTraceLog=true"));
        // A successful set is in force at once on the static Configuration, with no restart.
        assertEquals("real", Configuration.getZone());
        call("/traceLog/reset");
        ShadowLog.clear();
        Kakao.getExecuteUrl();
        // useLog false leaves nothing under the log tag, while useTraceLog true still records the
        // call in the trace log.
        assertTrue(ShadowLog.getLogsForTag("ZalvovanAPI").isEmpty());
        assertTrue(callDecoded("/traceLog/get").contains("[Called] String Kakao.getExecuteUrl()"));

        call("/configuration/set?zone=real&useLog=true&useTraceLog=false");
        call("/traceLog/reset");
        Kakao.getExecuteUrl();
        // With the switches swapped, the same single call yields two log entries under the tag,
        // and the trace log stays empty.
        assertEquals(2, ShadowLog.getLogsForTag("ZalvovanAPI").size());
        assertEquals("", callDecoded("/traceLog/get"));
    }

    @Test
    public void configurationSetRefusesQueryLackingAKey() {
        // First sets a known custom configuration, so the refused calls can be shown to leave it
        // unchanged.
        call("/configuration/set?zone=real&useLog=false&useTraceLog=false");
        // This query lacks useLog, so the whole query is refused even though zone is valid; the
        // refusal echoes the query back.
        assertEquals("Fail. cause of data is wrong : zone=alpha&useTraceLog=true",
                call("/configuration/set?zone=alpha&useTraceLog=true"));
        // No query at all gets a different message from an incomplete one.
        assertEquals("Fail. cause of data is null or empty", call("/configuration/set"));
        assertEquals("real", Configuration.getZone());
    }

    @Test
    public void configurationResetBringsBackXmlValues() {
        call("/configuration/set?zone=real&useLog=false&useTraceLog=false");
        // Reset answers with the plain word and restores the XML values: zone dev and both log
        // switches on.
        assertEquals("Success", call("/configuration/reset"));
        assertEquals("dev", Configuration.getZone());
        assertTrue(Configuration.isUseLog());
        assertTrue(Configuration.isUseTraceLog());
        assertFalse(callDecoded("/configuration/get").contains("custom configuration"));
    }

    @Test
    public void traceLogGetReturnsLoggedApiCalls() {
        call("/configuration/reset");
        call("/traceLog/reset");
        Kakao.getExecuteUrl();
        String log = callDecoded("/traceLog/get");
        // Each trace entry is a signature line followed by a line with the arguments, or null when
        // there are none; the return entry shows the returned value.
        assertTrue(log, log.contains(" [Called] String Kakao.getExecuteUrl()\nnull\n"));
        assertTrue(log, log.contains(" [Return] String Kakao.getExecuteUrl()\nexecuteUrl : null\n"));
    }

    @Test
    public void traceLogResetClearsIt() {
        call("/configuration/reset");
        // No trace reset comes first here, so the log holds at least this call before the reset is
        // tested.
        Kakao.getExecuteUrl();
        assertTrue(callDecoded("/traceLog/get").length() > 0);
        assertEquals("Success", call("/traceLog/reset"));
        assertEquals("", callDecoded("/traceLog/get"));
    }
}
