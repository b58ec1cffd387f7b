/*
 * Robolectric tests that drive playback through the "operate_audio_file" channel method and judge
 * it by the call's answer and by the "play_media_position", "play_media_state" and
 * "save_file_result" pushes that DartSide records. Each test writes tone WAV files into
 * DartSide.works() and sends operation types: 4 plays a range, 6 pauses, 5 stops, 7 and 8 play and
 * pause an effect, 9 saves it and 10 stops it. Positions are read either as the next push or as
 * the last one in a window of idle time.
 */
package com.gardatro.easyaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class PlaybackTest {
    private DartSide dart;
    private File dir;

    @Before
    public void start() {
        dart = new DartSide(null);
        dir = dart.works();
    }

    @After
    public void stop() {
        // Types 10 and 5 are what the tests send to end effect and normal playback. Sending both
        // after every test stops whichever player the test left running before the next test
        // starts.
        dart.call("operate_audio_file", operate(10, 0, 0, new File(""), new File(""), 0));
        dart.call("operate_audio_file", operate(5, 0, 0, new File(""), new File(""), 0));
        DartSide.idle(100);
    }

    private static String operate(int type, int startTs, int endTs, File src, File dst, int aiSoundType) {
        return DartSide.operate(type, startTs, endTs, src, dst, aiSoundType, "");
    }

    /**
     * Waits up to timeoutMs for the next position push and fails the test if none comes.
     */
    private int position(long timeoutMs) {
        MethodCall pushed = dart.takePush("play_media_position", timeoutMs);
        assertNotNull("no position", pushed);
        return (Integer) pushed.arguments;
    }

    /** The last position pushed after ms of time. */
    private int positionAfter(long ms) {
        // Clearing first makes only this window's pushes count. Pushes 120, 220 and 310 give 310,
        // and none gives -1, which the tests read as nothing playing.
        dart.pushes.clear();
        DartSide.idle(ms);
        int last = -1;
        // Reads a snapshot, so pushes that arrive during the loop are not seen.
        for (MethodCall call : dart.pushes.toArray(new MethodCall[0])) {
            if (call.method.equals("play_media_position")) {
                last = (Integer) call.arguments;
            }
        }
        return last;
    }

    @Test
    public void playPushesPositionsAndStopsAtTheEnd() throws Exception {
        File src = DartSide.tone(new File(dir, "a.wav"), 44100, 2, 2.0);
        assertEquals(true, dart.call("operate_audio_file", operate(4, 200, 600, src, src, 0)));
        // Plays 200 to 600 ms of a 2 s tone. The first position is at least the start, then
        // play_media_state false comes and no further position follows.
        assertTrue(position(2000) >= 200);
        MethodCall state = dart.takePush("play_media_state", 3000);
        assertNotNull(state);
        assertEquals(false, state.arguments);
        assertTrue(positionAfter(300) < 0);
    }

    @Test
    public void pauseHoldsAndStopEndsPlayback() throws Exception {
        File src = DartSide.tone(new File(dir, "a.wav"), 44100, 2, 5.0);
        dart.call("operate_audio_file", operate(4, 0, 5000, src, src, 0));
        assertTrue(positionAfter(300) > 0);
        dart.call("operate_audio_file", operate(6, 0, 0, src, src, 0));
        int paused = positionAfter(200);
        // Equal both when the paused player keeps pushing one position and when it pushes none,
        // since both windows then give -1.
        assertEquals(paused, positionAfter(300));
        dart.call("operate_audio_file", operate(5, 0, 0, src, src, 0));
        assertTrue(positionAfter(300) < 0);
    }

    @Test
    public void playAgainWhileStillPreparingPlaysTheNewFile() throws Exception {
        // as on a phone, a player call in a state that does not allow it throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        File a = DartSide.tone(new File(dir, "a.wav"), 44100, 2, 1.0);
        File b = DartSide.tone(new File(dir, "b.wav"), 44100, 2, 1.0);
        assertEquals(true, dart.call("operate_audio_file", operate(4, 0, 1000, a, a, 0)));
        // Sent while the first player may still be preparing. With ASSERT, a call made in a
        // disallowed state throws, yet this call must still answer true and lead to positions.
        assertEquals(true, dart.call("operate_audio_file", operate(4, 0, 1000, b, b, 0)));
        assertTrue(positionAfter(300) > 0);
    }

    @Test
    public void aMissingLocalFilePlaysNothing() {
        dart.call("operate_audio_file", operate(4, 0, 1000, new File(dir, "missing.wav"), new File(dir, "x"), 0));
        assertTrue(positionAfter(300) < 0);
    }

    @Test
    public void effectPlaysAgainPausesResumesAndStops() throws Exception {
        File src = DartSide.tone(new File(dir, "voice.wav"), 44100, 2, 1.0);
        dart.call("operate_audio_file", operate(7, 0, 0, src, src, 3));
        // A 1 s effect tone: 600 ms in, the last position is 400 to 1000. About 1.3 s in, it must
        // be lower, because it wrapped to the start (for example 600 then about 300).
        int early = positionAfter(600);
        assertTrue("at " + early, early >= 400 && early <= 1000);
        // played out at 1 s, it starts again from the beginning
        int again = positionAfter(700);
        assertTrue("at " + again, again > 0 && again < early);

        dart.pushes.clear();
        dart.call("operate_audio_file", operate(8, 0, 0, src, src, 3));
        // Type 8 may push one last position, which position() requires, and then none for 300 ms.
        // Type 7 then resumes at that position or up to 300 ms past it, not from zero.
        int paused = position(100);
        assertTrue(positionAfter(300) < 0);
        dart.call("operate_audio_file", operate(7, 0, 0, src, src, 3));
        int resumed = positionAfter(100);
        assertTrue(paused + " then " + resumed, resumed >= paused && resumed <= paused + 300);

        dart.pushes.clear();
        dart.call("operate_audio_file", operate(10, 0, 0, src, src, 3));
        MethodCall state = dart.takePush("play_media_state", 2000);
        assertNotNull(state);
        assertEquals(false, state.arguments);
        // After type 10 the last position is -1 (none came) or a pushed 0.
        assertTrue(positionAfter(300) <= 0);
    }

    @Test
    public void saveEffectWritesTheFileAndPushesIt() throws Exception {
        File src = DartSide.tone(new File(dir, "voice.wav"), 44100, 2, 1.0);
        File dst = new File(dir, "effect.wav");
        // Answers true at once; the written path comes later as save_file_result.
        assertEquals(true, dart.call("operate_audio_file", operate(9, 0, 0, src, dst, 2)));
        MethodCall pushed = dart.takePush("save_file_result", 5000);
        assertNotNull(pushed);
        assertEquals(dst.getPath(), pushed.arguments);
        assertTrue(Files.size(dst.toPath()) > 0);
    }
}
