/*
 * Robolectric tests of the app's start and of its channel methods other than playback, each called
 * through DartSide and checked by its answer and by its effect on files, static flags, started
 * intents or the clipboard. Before each test, FileLogger's singleton is cleared before DartSide is
 * built, so the delayed initialisation the first test waits for cannot be satisfied by a logger
 * from an earlier test.
 */
package com.gardatro.easyaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lanrenor.audio.FileLogger;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class StartTest {
    private DartSide dart;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(FileLogger.class, "instance", null);
        dart = new DartSide(null);
    }

    @Test
    public void startsTheChannelAndRunsInitAfterASecond() throws Exception {
        // The background music list comes back as three JSON strings; the first has id "1" and a
        // path ending in light_piano.mp3.
        List<?> bg = (List<?>) dart.call("get_bgmusic_list", "{}");
        assertEquals(3, bg.size());
        JSONObject first = new JSONObject((String) bg.get(0));
        assertEquals("1", first.getString("id"));
        assertTrue(first.getString("path").endsWith("/light_piano.mp3"));

        // The logger does not exist right after start. It must appear after 1100 ms of idle time
        // plus up to 2000 ms of polling, so initialisation runs about a second late.
        assertTrue(ReflectionHelpers.getStaticField(FileLogger.class, "instance") == null);
        DartSide.idle(1100);
        assertTrue(DartSide.waitFor(() -> ReflectionHelpers.getStaticField(FileLogger.class, "instance") != null, 2000));
    }

    @Test
    public void logLinesReachTheDayFileAtOnceAndOutlastARestart() throws Exception {
        File dir = dart.activity.getCacheDir();
        // Logs, closes, re-inits and logs again in one folder. Both lines must sit in the one
        // flog_ file, read before the second close, so a line is written at once and a restart
        // appends rather than truncates. Lines take the form ":tag]message\n".
        FileLogger.init(dir.getPath());
        FileLogger.log("a", "first");
        FileLogger.close();
        FileLogger.init(dir.getPath());
        FileLogger.log("b", "second");
        File[] logs = dir.listFiles((d, name) -> name.startsWith("flog_"));
        String text = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()));
        FileLogger.close();
        assertTrue(text, text.contains(":a]first\n") && text.contains(":b]second\n"));
    }

    @Test
    public void unknownMethodsAndThrowingCallsAreAnsweredAndTheAppGoesOn() {
        // The app answers an unknown method as an error; Reply shows it as code ": " message.
        DartSide.Reply reply = dart.send(DartSide.CHANNEL, new MethodCall("no_such_method", null), 1000);
        assertEquals("error_code: error_message", reply.error);
        // A msg with only startTs is answered not implemented. The BinaryMessenger stub gives that
        // answer when a handler throws a checked exception.
        reply = dart.send(DartSide.CHANNEL, new MethodCall("operate_audio_file", Map.of("msg", "{\"startTs\":0}")), 1000);
        assertEquals("not implemented", reply.error);
        String share = DartSide.operate(3, 0, 0, "/tmp/x.wav", "", 0, "");
        // Type 3 on a path outside the FileProvider roots throws a RuntimeException, which the
        // stub answers as error "error". The next list call still works, so the channel stays up.
        reply = dart.send(DartSide.CHANNEL, new MethodCall("operate_audio_file", Map.of("msg", share)), 1000);
        assertEquals("error: Failed to find configured root that contains /tmp/x.wav", reply.error);
        assertEquals(3, ((List<?>) dart.call("get_bgmusic_list", "{}")).size());
    }

    @Test
    public void filePathsForEachTypeAndUnknownType() {
        Context app = dart.activity.getApplicationContext();
        String files = app.getFilesDir().getAbsolutePath();
        String works = app.getExternalFilesDir("works").getAbsolutePath();
        // Matches the generated digit groups, two, two and six digits long.
        String stamp = "\\d\\d_\\d\\d_\\d{6}";
        // The index is filePathType. Only the last part of "a/b.wav" is used; type 2 ignores the
        // name, and type 7 gives the audios folder itself. An unknown type such as 9 gives "".
        String[] expected = {
                app.getCacheDir() + "/works/b.wav",
                files + "/musics/b.wav",
                works + "/录音_" + stamp + "\\.wav",
                files + "/works/ttsmodule/b.wav",
                works + "/编辑_" + stamp + "b.wav",
                app.getExternalFilesDir("works/cloud") + "/" + stamp + "_b.wav",
                works + "/TTS_" + stamp + "b.wav",
                files + "/audios",
                files + "/ttsbgm/b.wav"};
        for (int type = 0; type < expected.length; type++) {
            String path = (String) dart.call("get_file_path", "{\"fileName\":\"a/b.wav\",\"filePathType\":" + type + "}");
            assertTrue(type + ": " + path, path.matches(expected[type]));
        }
        assertEquals("", dart.call("get_file_path", "{\"fileName\":\"a.wav\",\"filePathType\":9}"));
    }

    @Test
    public void worksListHoldsMediaOfBothFoldersNewestFirst() throws Exception {
        File external = dart.activity.getExternalFilesDir("works");
        File internal = new File(dart.activity.getFilesDir(), "works");
        internal.mkdirs();
        // Media in both works folders is listed by lastModified, highest first (3000000, 2000000,
        // 1000000). note.txt is the newest file but is not listed.
        String[] names = {"old.wav", "newest.mp3", "middle.mp4", "note.txt"};
        File[] dirs = {external, external, internal, internal};
        long[] times = {1000000L, 3000000L, 2000000L, 4000000L};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dirs[i], names[i]);
            assertTrue(f.createNewFile());
            f.setLastModified(times[i]);
        }
        List<?> works = (List<?>) dart.call("get_works_list", "{}");
        assertEquals(3, works.size());
        assertEquals("newest.mp3", new JSONObject((String) works.get(0)).getString("name"));
        assertEquals("middle.mp4", new JSONObject((String) works.get(1)).getString("name"));
        assertEquals("old.wav", new JSONObject((String) works.get(2)).getString("name"));
    }

    @Test
    public void musicListKeepsRowsWithFilesAndKnownDurations() throws Exception {
        // Expects two rows: tone.wav at exactly 1000 ms and probe.mp3, a 2 s mono MP3 made from a
        // removed source, at 2000 ± 100 ms. gone.wav, deleted after HostMedia.install, and the
        // three-byte junk.mp3 must not appear.
        File works = dart.activity.getExternalFilesDir("works");
        DartSide.tone(new File(works, "tone.wav"), 44100, 2, 1.0);
        DartSide.tone(new File(works, "gone.wav"), 44100, 2, 1.0);
        DartSide.mp3(DartSide.tone(new File(works, "probe.wav.src"), 22050, 1, 2.0), new File(works, "probe.mp3"));
        java.nio.file.Files.write(new File(works, "junk.mp3").toPath(), new byte[]{1, 2, 3});
        new File(works, "probe.wav.src").delete();
        HostMedia.install(works);
        assertTrue(new File(works, "gone.wav").delete());

        List<?> music = (List<?>) dart.call("get_music_list", "{}");
        Map<String, Long> durations = new java.util.HashMap<>();
        for (Object o : music) {
            JSONObject json = new JSONObject((String) o);
            durations.put(json.getString("name"), json.getLong("during"));
        }
        assertEquals(durations.toString(), 2, durations.size());
        assertEquals(1000L, (long) durations.get("tone.wav"));
        assertEquals(2000.0, durations.get("probe.mp3"), 100.0);
    }

    @Test
    public void userAgreementPersistsAndGatesUmeng() {
        // Resets the static flag. Before agreement, 2100 ms pass without Umeng starting; after
        // set_user_agree, the check answers true and Umeng must be initialised within 2100 ms.
        UMConfigure.isInit = false;
        assertEquals(false, dart.call("check_user_agree", "{}"));
        DartSide.idle(2100);
        assertFalse(UMConfigure.isInit);

        assertEquals(true, dart.call("set_user_agree", "{}"));
        assertEquals(true, dart.call("check_user_agree", "{}"));
        DartSide.idle(2100);
        assertTrue(UMConfigure.isInit);
    }

    @Test
    public void backToDeskStartsHome() {
        assertEquals(true, dart.call("back_to_desk", "{}"));
        // back_to_desk must start an ACTION_MAIN intent with CATEGORY_HOME.
        Intent home = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void forceUpdateRemovesTheCacheWorks() throws Exception {
        File cached = new File(dart.activity.getCacheDir(), "works/old.wav");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // force_update removes the whole cache works folder, not only the file in it.
        assertEquals(true, dart.call("force_update", "{}"));
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void clipboardIsSetAndReadThroughTheHook() throws Exception {
        dart.send("flutter/platform", new MethodCall("Clipboard.setData", new JSONObject("{\"text\":\"copied text\"}")), 1000);
        // The app must have replaced the platform channel's handler with a
        // java.lang.reflect.Proxy. The text that setData stored must then come back from getData
        // as {"text": ...}.
        Object handler = ReflectionHelpers.getField(dart.activity.getFlutterEngine().getPlatformChannel(), "platformMessageHandler");
        assertTrue(java.lang.reflect.Proxy.isProxyClass(handler.getClass()));
        DartSide.Reply reply = dart.send("flutter/platform", new MethodCall("Clipboard.getData", "text/plain"), 1000);
        assertEquals("copied text", ((Map<?, ?>) reply.value).get("text"));
    }
}
