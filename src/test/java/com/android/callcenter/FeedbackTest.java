/*
 * Tests the feedback screen's submit path and the splitter of framed backend answers. Submitting
 * fills the two fields and clicks the button; the answer reaches the screen only while the main
 * looper is idled. The tests use either the full server writing to a temporary file or answerOnce
 * on port 6000, whose scripted answers check that bad or split replies end in a toast with the
 * button re-enabled. The last test calls ProtocolSplitter directly with a buffer holding one whole
 * frame and a partial one.
 */
package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import com.android.protocol.ProtocolSplitter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * A fresh folder per test holds the file the server stores feedback in.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CallCenterFeedbackActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(CallCenterFeedbackActivity.class).setup().get();
    }

    /**
     * Text is set directly, so input filters still apply but no keyboard events run.
     */
    private void submit(String feedback, String telephone) {
        ((EditText) activity.findViewById(R.id.et_feedback)).setText(feedback);
        ((EditText) activity.findViewById(R.id.et_telephone)).setText(telephone);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void feedbackReachesTheServerOnceAndEmptyIsRefused() throws Exception {
        File stored = new File(folder.getRoot(), "feedback.txt");
        Process server = AppTestSupport.startServer(new File("stubs/server/releases"), stored);
        try {
            submit("司机态度很好", "13800138000");
            // The success toast arrives only after the server has answered.
            assertTrue(idleUntil(() -> "反馈意见提交成功".equals(ShadowToast.getTextOfLatestToast())));
            // The test reads the stored feedback as UTF-8 and expects both the text and the phone
            // number in it.
            String line = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
            assertTrue(line, line.contains("司机态度很好") && line.contains("13800138000"));
            // Submit is enabled again after a success.
            assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());

            // Identical text is refused locally as a repeat.
            submit("司机态度很好", "13800138000");
            assertEquals("反馈意见不能重复提交!", ShadowToast.getTextOfLatestToast());
            // Whitespace-only feedback counts as empty.
            submit("   ", "");
            assertEquals("反馈意见不能为空!", ShadowToast.getTextOfLatestToast());
            // Still one stored line, so neither refused submit reached the server.
            assertEquals(1, Files.readAllLines(stored.toPath()).size());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void serverDownFailsAndEnablesSubmitAgain() throws Exception {
        // Nothing listens on the feedback port here, so the connection fails.
        submit("打不到车", "");
        assertTrue(idleUntil(() -> "网络连接异常，提交失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
    }

    private void failsAndEnablesSubmitAgain(String... answer) throws Exception {
        // Port 6000 on loopback is where the screen's feedback connection goes.
        Thread server = AppTestSupport.answerOnce("127.0.0.1", 6000, answer);
        ShadowToast.reset();
        submit("车很干净", "");
        assertTrue(idleUntil(() -> "网络连接异常，提交失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
        // Waiting for networkTask to return to null makes sure the task has finished before the
        // next scripted answer.
        assertTrue(idleUntil(() -> activity.networkTask == null));
        // Joining frees port 6000 before the next bind.
        server.join();
    }

    @Test
    public void answerThatIsNotJsonOrHasNoTypeFailsAndEnablesSubmitAgain() throws Exception {
        // A well-framed answer whose content is not JSON.
        failsAndEnablesSubmitAgain(AppTestSupport.frame(8193, "not json"));
        // No type tag: the length 7 counts the bytes of the JSON alone.
        failsAndEnablesSubmitAgain("[length=7]{\"a\":1}");
    }

    @Test
    public void answerSplitAcrossReadsIsPutTogether() throws Exception {
        String answer = AppTestSupport.frame(8193, "{\"msg\":\"已收到您的意见\",\"retcode\":0}");
        // Cutting at the first comma splits the JSON body, so the client must join two reads
        // before parsing.
        int cut = answer.indexOf(",");
        Thread server = AppTestSupport.answerOnce("127.0.0.1", 6000, answer.substring(0, cut), answer.substring(cut));
        submit("司机绕路", "");
        assertTrue(idleUntil(() -> "反馈意见提交成功".equals(ShadowToast.getTextOfLatestToast())));
        server.join();
    }

    @Test
    public void framesAreCutByTheirByteLengthAndAnUnfinishedTailIsCounted() throws Exception {
        String complete = AppTestSupport.frame(8193, "{\"msg\":\"已收到\"}");
        String unfinished = "[length=30][type=8193]{\"m";
        // The buffer is longer than the data read and ends with stale bytes; only the first
        // read.length bytes must be considered.
        byte[] buffer = (complete + complete + complete).getBytes("GBK");
        byte[] read = (complete + unfinished).getBytes("GBK");
        System.arraycopy(read, 0, buffer, 0, read.length);
        ArrayList<String> messages = new ArrayList<String>();
        // The partial frame is all ASCII, so its 25 characters equal its 25 leftover bytes; the
        // complete frame holds GBK multi-byte text, so cutting by characters instead of bytes
        // would break it.
        assertEquals(unfinished.length(), ProtocolSplitter.split(buffer, read.length, messages));
        // Messages keep the type tag and drop the length prefix.
        assertEquals(Arrays.asList(complete.substring(complete.indexOf("[type="))), messages);

        messages.clear();
        read = (complete + "[len").getBytes("GBK");
        // Even a partial length header counts as leftover: "[len" is 4 bytes.
        assertEquals(4, ProtocolSplitter.split(read, read.length, messages));
        assertEquals(1, messages.size());
    }
}
