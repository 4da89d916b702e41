/*
 * Sends Blockly XML to a bound SmartActivity through the page bridge and checks the frames the car
 * receives. The tests cover calibrated type-99 motor frames, type-98 letters, stop blocks, scripts
 * that must not run, forever loops that end with the screen, restarts and sound blocks. Programs
 * run away from the test thread, so each test waits with awaitFrames or sleeps before comparing
 * the frame list. boundTo clears the frames sent while binding, so each list starts with the
 * program's first frame.
 */
package com.lorlarel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorlarel.smartcontrol.car.StubCar;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class RunProgramTest extends SmartTestBase {

    /** A block; seconds null for one without a value; then its inner XML (statement, next). */
    static String block(String type, String seconds, String inner) {
        // The seconds text goes into a math_number shadow's NUM field, whether or not it is
        // numeric.
        String value = seconds == null ? "" : "<value name=\"NUM\"><shadow type=\"math_number\"><field name=\"NUM\">"
                + seconds + "</field></shadow></value>";
        return "<block type=\"" + type + "\">" + value + inner + "</block>";
    }

    static String next(String block) {
        return "<next>" + block + "</next>";
    }

    /**
     * Wraps a block as the next of a green-flag hat, making a script that runs on start.
     */
    static String flag(String block) {
        return block("event_whenflagclicked", null, next(block));
    }

    @Test
    public void type99ProgramSendsCalibratedMotorFramesThenStops() throws Exception {
        // commit writes synchronously, so the calibration is stored before the screen binds and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("smartcontrol", 0).edit()
                .putInt("leftchange99", 5).putInt("rightchange99", -3).commit();
        SmartActivity smart = boundTo(new StubCar("SmartCar99")).get();
        page(smart, "postMessage", """
                <xml xmlns="https://developers.google.com/blockly/xml">
                  <block type="event_whenflagclicked" id="start" x="20" y="20">
                    <next>
                      <block type="wedo_motorspeed">
                        <value name="SPEED"><shadow type="text"><field name="TEXT">medium</field></shadow></value>
                        <next>
                          <block type="control_repeat">
                            <value name="TIMES"><shadow type="math_whole_number"><field name="NUM">2</field></shadow></value>
                            <statement name="SUBSTACK">
                              <block type="control_forward">
                                <value name="NUM"><shadow type="math_number"><field name="NUM">0</field></shadow></value>
                              </block>
                            </statement>
                            <next>
                              <block type="control_backward">
                                <value name="NUM"><shadow type="math_number"><field name="NUM">0</field></shadow></value>
                              </block>
                            </next>
                          </block>
                        </next>
                      </block>
                    </next>
                  </block>
                </xml>
                """);
        awaitFrames(4);
        // Medium is speed 2, so base 70: left 70+5=75 and right 70-3=67. The loop gives forward
        // twice, then backward negates both sides, and a final M0,0 stops the car.
        assertEquals(Arrays.asList("M75,67", "M75,67", "M-75,-67", "M0,0"), StubCar.frames);
    }

    @Test
    public void type98ProgramSendsLettersAndWaitStopsTheCarFirst() throws Exception {
        SmartActivity smart = boundTo(new StubCar("SmartCar98")).get();
        page(smart, "postMessage", "<xml>" + flag(block("control_forward", "0", next(block("control_wait", "0",
                next(block("control_back_right", "0", next(block("control_turn_left", "0", "")))))))) + "</xml>");
        // Within the chain, a wait block stops the car first, giving "S" between "F" and "J"; the
        // run ends with "S".
        awaitFrames(5);
        assertEquals(Arrays.asList("F", "S", "J", "L", "S"), StubCar.frames);
    }

    @Test
    public void stopBlockEndsTheRunAndTwoScriptsOrNoneRunNothing() throws Exception {
        SmartActivity smart = boundTo(new StubCar("SmartCar99")).get();
        page(smart, "postMessage", "<xml>" + flag(block("control_forward", "0",
                next(block("control_stop", null, next(block("control_backward", "0", "")))))) + "</xml>");
        awaitFrames(2);
        // Extra time so any frame sent after the stop block would be caught.
        Thread.sleep(200);
        // M100,100 is base 100, i.e. speed 3 with no calibration; nothing after the stop block is
        // sent.
        assertEquals(Arrays.asList("M100,100", "M0,0"), StubCar.frames);

        StubCar.frames.clear();
        String script = flag(block("control_forward", "0", ""));
        // A program with two flag scripts and one with none both send no frames.
        page(smart, "postMessage", "<xml>" + script + script + "</xml>");
        page(smart, "postMessage", "<xml></xml>");
        Thread.sleep(200);
        assertEquals(Collections.emptyList(), StubCar.frames);
    }

    @Test
    public void foreverLoopEndsWhenTheScreenStops() throws Exception {
        ActivityController<SmartActivity> controller = boundTo(new StubCar("SmartCar99"));
        page(controller.get(), "postMessage", "<xml>" + flag(block("control_forever", null,
                "<statement name=\"SUBSTACK\">" + block("control_forward", "1", "") + "</statement>")) + "</xml>");
        awaitFrames(1);
        // Pausing and stopping the screen must end the loop and send one stop frame.
        controller.pause().stop();
        awaitFrames(2);
        // Longer than the one-second forward block, so another iteration would have added a frame.
        Thread.sleep(1200);
        assertEquals(Arrays.asList("M100,100", "M0,0"), StubCar.frames);
    }

    @Test
    public void foreverLoopWithoutWaitsRunsUntilTheScreenStops() throws Exception {
        ActivityController<SmartActivity> controller = boundTo(new StubCar("SmartCar99"));
        // The loop body never sends a frame, so the only frame expected is the stop when the
        // screen stops.
        page(controller.get(), "postMessage", "<xml>" + flag(block("control_forever", null,
                "<statement name=\"SUBSTACK\">" + block("wedo_motorspeed", "slow", "") + "</statement>")) + "</xml>");
        Thread.sleep(300);
        controller.pause().stop();
        awaitFrames(1);
        assertEquals(Arrays.asList("M0,0"), StubCar.frames);
    }

    @Test
    public void startingAgainStopsTheRunningProgramFirst() throws Exception {
        SmartActivity smart = boundTo(new StubCar("SmartCar99")).get();
        page(smart, "postMessage", "<xml>" + flag(block("control_forever", null,
                "<statement name=\"SUBSTACK\">" + block("control_forward", "1", "") + "</statement>")) + "</xml>");
        awaitFrames(1);
        // A new program sent mid-run stops the old one (M0,0) before its own frames start.
        page(smart, "postMessage", "<xml>" + flag(block("control_backward", "0", "")) + "</xml>");
        awaitFrames(4);
        Thread.sleep(1200);
        assertEquals(Arrays.asList("M100,100", "M0,0", "M-100,-100", "M0,0"), StubCar.frames);
    }

    @Test
    public void soundBlockPlaysItsAsset() throws Exception {
        // Every sound reports 1500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ActivityController<SmartActivity> controller = Robolectric.buildActivity(SmartActivity.class).setup();
        SmartActivity smart = controller.get();
        // Calls in the wrong player state are emulated as on a device instead of failing the test.
        shadowOf(smart.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        for (String type : ("car_bt car_cc car_fd car_mingdi car_sc car_zw animal_bird animal_cattle animal_chicken"
                + " animal_dog animal_elephant animal_giraffe animal_horse animal_lion animal_monkey animal_pig"
                + " animal_rhinoceros animal_tiger animal_walrus").split(" ")) {
            // openFd throws when an asset is missing, so each sound type must have its mp3.
            smart.getAssets().openFd("html/media/music/" + type + ".mp3").close();
        }
        playsSound(smart);
        // Playing again after a full stop/restart cycle checks the player still works on a screen
        // brought back.
        controller.pause().stop().restart().resume();
        playsSound(smart);
    }

    @Test
    public void closingTheScreenWhileASoundWaitsForTheLastOneEndsTheRun() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ActivityController<SmartActivity> controller = boundTo(new StubCar("SmartCar99"));
        shadowOf(controller.get().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        page(controller.get(), "postMessage", "<xml>" + flag(block("animal_dog", null,
                next(block("animal_pig", null, "")))) + "</xml>");
        awaitFrames(1);
        // The screen is destroyed while the first sound plays; a second frame must still arrive,
        // ending the run.
        controller.pause().stop().destroy();
        awaitFrames(2);
    }

    static void playsSound(SmartActivity smart) throws Exception {
        page(smart, "postMessage", "<xml>" + flag(block("animal_dog", null, "")) + "</xml>");
        // Polls for up to 300 × 10 ms, 3 seconds.
        for (int i = 0; i < 300 && !smart.mediaPlayer.isPlaying(); i++) {
            Thread.sleep(10);
        }
        assertTrue(smart.mediaPlayer.isPlaying());
    }
}
