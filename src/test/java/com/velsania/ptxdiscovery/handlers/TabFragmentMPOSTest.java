/*
 * Runs the mPOS tab against EmvCard, installed as the IsoDep shadow, and checks the step colours,
 * the log and the commands the card received. Each test starts from EmvCard.reset() and a new
 * activity on pager page 2. tap delivers a tag and pumps the main looper by hand until the
 * remove-card toast appears, sleeping briefly when the looper is idle so work off the main thread
 * can post more, and sampling every step's background colour after each task.
 */
package com.velsania.ptxdiscovery.handlers;

import static com.velsania.ptxdiscovery.Tags.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velsania.ptxdiscovery.EmvCard;
import com.velsania.ptxdiscovery.MainActivity;
import com.velsania.ptxdiscovery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The mPOS tab: a tapped card runs the chosen EMV flow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmvCard.class)
public class TabFragmentMPOSTest {
    /**
     * Step views in order; STEPS[step - 1] is step n's view.
     */
    private static final int[] STEPS = {R.id.pos_emv_Step1, R.id.pos_emv_Step2, R.id.pos_emv_Step3, R.id.pos_emv_Step4};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Resolved from resources once per test and compared with the ColorDrawable colour each step
     * shows.
     */
    private int green;
    private int red;

    @Before
    public void showMposTab() {
        // EmvCard keeps its settings and received list in static fields, so each test clears them
        // first.
        EmvCard.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        green = activity.getColor(R.color.green_light);
        red = activity.getColor(R.color.red);
    }

    /**
     * Taps a card with the given technologies and runs the main looper until the task is done.
     * Returns the last colour each step showed, by step number.
     */
    private Map<Integer, Integer> tap(int... techs) throws InterruptedException {
        // histbytes is one byte and hiresp null; the techs passed in decide whether ISO-DEP is
        // offered.
        controller.newIntent(intent(tag(new byte[]{1, 2, 3, 4}, techs,
                nfcA(0x20, new byte[]{0x04, 0x00}), bytes("histbytes", new byte[]{(byte) 0x80}, "hiresp", null))));
        Map<Integer, Integer> seen = new HashMap<>();
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        // Stops after 1000 iterations, at most about 5 seconds of 5 ms sleeps, if the toast never
        // appears.
        for (int i = 0; i < 1000 && !"Please remove Card!".equals(ShadowToast.getTextOfLatestToast()); i++) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            for (int step = 1; step <= 4; step++) {
                // A step can lose its ColorDrawable later, as step 4 does after a good run, so
                // each colour is recorded while it shows.
                if (activity.findViewById(STEPS[step - 1]).getBackground() instanceof ColorDrawable) {
                    seen.put(step, ((ColorDrawable) activity.findViewById(STEPS[step - 1]).getBackground()).getColor());
                }
            }
        }
        // Runs what the flow posted around the toast so the log read afterwards is complete.
        ShadowLooper.idleMainLooper();
        return seen;
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.pos_log)).getText().toString();
    }

    @Test
    public void transactionAndLoopbackRunOnATappedCard() throws InterruptedException {
        Map<Integer, Integer> seen = tap(NFC_A, ISO_DEP);
        assertEquals("Please remove Card!", ShadowToast.getTextOfLatestToast());
        // All four steps turned green at some point during the run.
        assertEquals(Arrays.asList(green, green, green, green), Arrays.asList(seen.get(1), seen.get(2), seen.get(3), seen.get(4)));
        assertTrue(log(), log().startsWith("- ISO-DEP capable Card detected!\n\nC-APDU:\n 00 A4 04 00 0E 32 50 41 \n"));
        assertTrue(log(), log().contains("\n- EMV-compatible Card detected!\n"));
        assertTrue(log(), log().endsWith("R-APDU:\n 70 09 5A 07 54 13 33 00 \n 89 89 10 90 00 \n\n\n- EMV Transaction OK!\n"));
        // The exact commands the card received, in order: four for a payment run.
        assertEquals(Arrays.asList("00A404000E325041592E5359532E444446303100", "00A4040007A000000004101000",
                "80A80000028300", "00B2010C00"), EmvCard.received);
        // After a successful run step 4 no longer shows a ColorDrawable.
        assertFalse(activity.findViewById(R.id.pos_emv_Step4).getBackground() instanceof ColorDrawable);

        // ShadowToast.reset is needed too; otherwise the remove-card toast left from the first tap
        // would end the second tap's loop at once.
        EmvCard.reset();
        EmvCard.loopback = true;
        ShadowToast.reset();
        // Chooses the loopback application type; the card answers each command with the next one
        // to send, and the received list shows the tab sent exactly those.
        activity.findViewById(R.id.pos_app_type_LB).performClick();
        seen = tap(NFC_A, ISO_DEP);
        assertEquals(green, (int) seen.get(4));
        assertTrue(log(), log().endsWith("\n- EMV Loopback Test = PASS!\n"));
        assertEquals(Arrays.asList("00A404000E325041592E5359532E444446303100", "00A4040007A000000004101000",
                "80A8000002830000", "00B2010C00"), EmvCard.received);
    }

    @Test
    public void failuresShowInTheirSteps() throws InterruptedException {
        // Refusing every 0xA4 select leaves the card non-EMV: step 3 turns red and step 4 is never
        // reached.
        EmvCard.refused.add((byte) 0xA4);
        Map<Integer, Integer> seen = tap(NFC_A, ISO_DEP);
        assertEquals(red, (int) seen.get(3));
        assertFalse(seen.containsKey(4));
        assertTrue(log(), log().endsWith("\n- Selected Card is not EMV-compatible!\n\n"));

        EmvCard.reset();
        // Refusing 0xA8 lets both selects pass, so step 3 is green, but step 4 fails after three
        // commands.
        EmvCard.refused.add((byte) 0xA8);
        ShadowToast.reset();
        seen = tap(NFC_A, ISO_DEP);
        assertEquals(green, (int) seen.get(3));
        assertEquals(red, (int) seen.get(4));
        assertTrue(log(), log().endsWith("EMV Transaction FAILED!\n\n"));
        assertEquals(3, EmvCard.received.size());

        EmvCard.reset();
        ShadowToast.reset();
        // Without ISO_DEP the card is rejected at step 2, receives no command, and the log holds
        // only the rejection line.
        tap(NFC_A);
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.pos_emv_Step2).getBackground()).getColor());
        assertEquals("- Non ISO-DEP capable Card detected!\n\n", log());
        assertTrue(EmvCard.received.isEmpty());
    }
}
