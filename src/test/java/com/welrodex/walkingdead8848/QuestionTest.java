/*
 * Each test first logs in through Native.callSDKLogin and waits for RTVSDK to report the login. It
 * then opens a questionnaire dialog with RTVSDK.showQues and drives it by clicking buttons by
 * their labels. The callback names land in results, and a finished survey's answers are read back
 * from GameServer.
 */
package com.welrodex.walkingdead8848;

import static com.welrodex.walkingdead8848.Game.await;
import static com.welrodex.walkingdead8848.Game.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.seltatro.rtvsdk.api.RTVQuesCallback;
import com.seltatro.rtvsdk.api.RTVSDK;
import com.seltatro.rtvsdk.rtvgame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    /**
     * Filled by the callbacks in arrival order. JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void login() throws Exception {
        Game.launch(true);
        Native.callSDKLogin();
        // Login ends asynchronously, so no survey is asked before isLogined turns true.
        assertTrue(await(RTVSDK::isLogined));
    }

    private void ask(String id) {
        // Every ask uses the activity BaseActivity currently holds and records "cancel" or "done".
        RTVSDK.showQues(BaseActivity.getInstance(), id, new RTVQuesCallback() {
            @Override
            public void quesCancel() {
                results.add("cancel");
            }

            @Override
            public void quesDone() {
                results.add("done");
            }
        });
    }

    @Test
    public void answersGoToTheServer() throws Exception {
        ask("survey1");
        Dialog dialog = Game.dialog();
        assertEquals("欢迎参与《行尸突围》的问卷调查，共 3 个问题，完成后即可领取奖励。",
                ((TextView) dialog.findViewById(R.id.question_detail_start)).getText().toString());
        click(dialog, "开始答题");
        // Next with no answer chosen and Back while answering both leave the dialog on question 1
        // of 3, as the title check below shows.
        click(dialog, "下一题");
        dialog.onBackPressed();
        assertEquals("问题 1/3: 您每天玩游戏多长时间？", ((TextView) dialog.findViewById(R.id.question_questitle_answering)).getText().toString());
        // Chooses one answer per question, pressing next after each, and then submits.
        click(dialog, "两小时以上", "下一题", "炸弹", "下一题", "键盘", "下一题", "提交问卷");
        assertTrue(await(() -> results.contains("done")));
        // The server keeps the answers as an array string of the chosen options' numbers, one per
        // question in order.
        assertEquals("[3,4,2]", GameServer.start(true).answers.get("survey1"));
    }

    @Test
    public void backOnTheStartPageAndAnUnknownIdCancel() throws Exception {
        ask("survey1");
        // Back on the start page cancels, and an id the server does not know cancels as well, so
        // two cancel entries arrive in call order.
        Game.dialog().onBackPressed();
        ask("nosuch");
        assertTrue(await(() -> results.size() == 2));
        assertEquals("[cancel, cancel]", results.toString());
    }
}
