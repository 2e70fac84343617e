package com.android.callcenter;

import static com.android.callcenter.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CallCenterFeedbackActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(CallCenterFeedbackActivity.class).setup().get();
    }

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
            assertTrue(idleUntil(() -> "反馈意见提交成功".equals(ShadowToast.getTextOfLatestToast())));
            String line = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
            assertTrue(line, line.contains("司机态度很好") && line.contains("13800138000"));
            assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());

            submit("司机态度很好", "13800138000");
            assertEquals("反馈意见不能重复提交!", ShadowToast.getTextOfLatestToast());
            submit("   ", "");
            assertEquals("反馈意见不能为空!", ShadowToast.getTextOfLatestToast());
            assertEquals(1, Files.readAllLines(stored.toPath()).size());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void serverDownFailsAndEnablesSubmitAgain() throws Exception {
        submit("打不到车", "");
        assertTrue(idleUntil(() -> "网络连接异常，提交失败".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
    }
}
