/*
 * Exercises status texts and conversations from end to end. Messages queued with
 * M2MHelperTest.queue reach the Jobs table on a sync cycle, and the user answers them through
 * StatusText or StatusTextConversation. Each answer becomes a Jobs row of type CM with serverState
 * SEND, and a later nextCycle moves it to SENT and delivers it under m2m_text. The MessagesTest
 * helpers find list rows, local ids and popups. Database rows only change on a cycle, so every
 * nextCycle is followed by until, which waits for the expected count.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.M2MHelperTest.count;
import static de.talrovik.android.inviu.routes.M2MHelperTest.nextCycle;
import static de.talrovik.android.inviu.routes.M2MHelperTest.queue;
import static de.talrovik.android.inviu.routes.M2MHelperTest.received;
import static de.talrovik.android.inviu.routes.M2MHelperTest.until;
import static de.talrovik.android.inviu.routes.activities.MessagesTest.id;
import static de.talrovik.android.inviu.routes.activities.MessagesTest.popup;
import static de.talrovik.android.inviu.routes.activities.MessagesTest.row;
import static de.talrovik.android.inviu.routes.activities.MessagesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.M2MHelperTest;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;

/** Status texts and conversations: what the user sends becomes a CM row, goes to the fleet server and becomes sent. */
@RunWith(RobolectricTestRunner.class)
public class StatusTextTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void statusTextsAreSentUnchangedEditedOrNew() throws Exception {
        M2MHelperTest.startApp(true);
        queue("56S", "S-1", "On my way");
        queue("56S", "S-2", "Arrived");
        nextCycle();
        // Queued texts appear only after a cycle, which is why the wait checks the count of type S
        // rows.
        until("two status texts", () -> count("SELECT * FROM Jobs WHERE type='S'") == 2);

        StatusText texts = fromMessages();
        // The list fills asynchronously, so the test waits for both rows before touching them.
        TestSupport.idleUntil("the list", () -> rows(texts) == 2);
        // A long click on the image sends the text unchanged and closes the screen. The payload
        // checked later for S-1 has nothing after its id.
        row(texts, id("S-1")).findViewById(R.id.statustext_image).performLongClick();
        assertTrue(texts.isFinishing());

        // StatusText finishes after every send, so a fresh instance is built for each way of
        // sending.
        StatusText again = fromMessages();
        TestSupport.idleUntil("the list", () -> rows(again) == 2);
        // A plain click opens an edit dialog. The edited text is expected to go out with 56C and
        // the original id S-2.
        row(again, id("S-2")).performClick();
        send(ShadowDialog.getLatestDialog(), "Arrived at dock 4");

        StatusText free = fromMessages();
        // The new-message button opens the same dialog but without a source text, so only the
        // typed text appears in the payload.
        free.findViewById(R.id.newMessage).performClick();
        send(ShadowDialog.getLatestDialog(), "Running late");

        // At this point all three answers are only stored locally, and none of them reaches the
        // server until the next cycle.
        assertEquals(3, count("SELECT * FROM Jobs WHERE type='CM' AND serverState='SEND'"));
        nextCycle();
        until("the three texts sent", () -> count("SELECT * FROM Jobs WHERE type='CM' AND serverState='SENT'") == 3);
        String sent = received("m2m_text").toString();
        assertTrue(sent, sent.contains("[\"56S\",\"S-1\"]"));
        assertTrue(sent, sent.contains("[\"56C\",\"S-2\",\"Arrived at dock 4\","));
        assertTrue(sent, sent.contains("\"Running late\""));
    }

    @Test
    public void aConversationListsItsThreadInTimeOrderAndTextsWithCommasGoWhole() throws Exception {
        M2MHelperTest.startApp(true);
        // The message text contains a comma, and the field count at the end proves that a
        // comma-bearing reply arrives as a single field.
        queue("56N", "M-7", "Question", "Where are you, exactly?");
        nextCycle();
        until("the message", () -> count("SELECT * FROM Jobs WHERE messageText='Where are you, exactly?'") == 1);
        // id maps the server id M-7 to the local row id, which the conversation uses as its
        // parentId.
        int message = id("M-7");

        reply(message, "At the dock, gate 4");
        // The short sleep gives the second reply a later time, so the expected order of the thread
        // is unambiguous.
        Thread.sleep(5);
        reply(message, "Leaving now");

        Intent thread = new Intent().putExtra("parentId", message);
        StatusTextConversation conversation = Robolectric.buildActivity(StatusTextConversation.class, thread).setup().get();
        TableLayout list = conversation.findViewById(R.id.conversationlist);
        // The thread shows the original message plus the two replies, and it loads asynchronously.
        TestSupport.idleUntil("the thread", () -> list.getChildCount() == 3);
        String[] expected = {"Where are you, exactly?", "At the dock, gate 4", "Leaving now"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.statustext_text)).getText().toString());
            // Row 0, the incoming message, is aligned left and the user's replies are aligned
            // right. The mask drops the vertical bits of the gravity.
            assertEquals(i == 0 ? Gravity.LEFT : Gravity.RIGHT,
                    ((LinearLayout) list.getChildAt(i).findViewById(R.id.llStatusText)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }

        nextCycle();
        until("the replies sent", () -> count("SELECT * FROM Jobs WHERE parentId=" + message + " AND serverState='SENT'") == 2);
        // The first m2m_text request is expected to hold the first reply.
        JSONArray fields = received("m2m_text").getJSONObject(0).getJSONArray("fields");
        assertEquals("56C", fields.getString(0));
        assertEquals("At the dock, gate 4", fields.getString(2));
        // Exactly four fields show that "At the dock, gate 4" was not split at its comma.
        assertEquals(4, fields.length());
    }

    /** Messages, then its toolbar's new-message button. */
    static StatusText fromMessages() {
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        messages.findViewById(R.id.item_messages_newmessage).performClick();
        // The intent that Messages started is captured and used to build StatusText by hand.
        return Robolectric.buildActivity(StatusText.class, shadowOf(messages).getNextStartedActivity()).setup().get();
    }

    /** The message's popup, its reply icon, then the conversation's send button. */
    static void reply(int message, String text) throws InterruptedException {
        Messages messages = MessagesTest.open(message);
        popup(R.id.ivSend).performClick();
        Activity conversation = Robolectric.buildActivity(StatusTextConversation.class,
                shadowOf(messages).getNextStartedActivity()).setup().get();
        ((EditText) conversation.findViewById(R.id.newMessage)).setText(text);
        conversation.findViewById(R.id.btnSet).performClick();
        // Sending must close the conversation screen.
        assertTrue(conversation.isFinishing());
    }

    static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.txtMessage)).setText(text);
        // btnYes submits whatever text was set in txtMessage.
        dialog.findViewById(R.id.btnYes).performClick();
    }
}
