/*
 * Exercises chat through a signed-in MainActivity against the server process that AppTest starts.
 * Other users are made with otherPhone, and they post or read chats over their own sessions. The
 * app's lists are read by asking the ListView adapters for rows. Pushes are delivered by calling
 * onMessageReceived on a newly set up MFirebaseMessagingService with a hand-built data bundle, and
 * the NotificationManager's shadow shows what was posted. Posts and pushes name MainActivity.my_id
 * as the user they are for, so every test signs up and signs in before anything else.
 */
package danny.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The chat list, a chat, push messages. */
public class ChatTest extends AppTest {

    /**
     * Searches the view of whatever fragment sits in fragment_container. shown idles the main
     * looper first, so a fragment that was just committed is the one searched.
     */
    static ListView list(MainActivity main, int id) {
        return (ListView) shown(main).getView().findViewById(id);
    }

    /**
     * Asks the adapter for a new row with no view to recycle, so the row is built from the
     * adapter's current items rather than from what the ListView last laid out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Fills the keys a push carries: appUser is the user it is meant for, and the sender's name
     * and id come from the phone. A null appUser still puts the key in the bundle, mapped to null.
     */
    static void push(String appUser, Phone from, String message) {
        Bundle data = new Bundle();
        data.putString("appUser", appUser);
        data.putString("sender_name", from.name());
        data.putString("message", message);
        data.putString("sender_id", from.id());
        Robolectric.setupService(MFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sending first shows a local row marked "Sending...". That same single row is later replaced
     * by the server's copy, which is recognised by its extra of "MESSAGE" and then shows "Sent".
     */
    @Test
    public void aSentMessageShowsSendingThenTheServersCopy() throws Exception {
        MainActivity main = signIn(signUp("Mia", 20, "Female"));
        Phone ned = otherPhone("Ned", 21, 0, 0);
        main.openChat(ned.name(), ned.id());
        ListView chat = list(main, R.id.lvChat);
        ((TextView) shown(main).getView().findViewById(R.id.messageText)).setText("Hello Ned");
        shown(main).getView().findViewById(R.id.msgButton).performClick();
        assertEquals("Sending...", ((TextView) row(chat, 0).findViewById(R.id.tvStatus)).getText().toString());
        waitFor(() -> chat.getAdapter().getCount() == 1 && ((JSONObject) chat.getAdapter().getItem(0)).optString("extra").equals("MESSAGE"));
        View sent = row(chat, 0);
        assertEquals("Hello Ned", ((TextView) sent.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("Sent", ((TextView) sent.findViewById(R.id.tvStatus)).getText().toString());
        // The other phone reads its chat with this user, which proves the message reached the
        // server and is not only shown locally.
        assertTrue(ned.post("/api_getChat.php", "recipient_id", MainActivity.my_id).contains("Hello Ned"));
    }

    /**
     * A chat with an unread message gets a background colour on its row. Once the chat has been
     * opened and the list is shown again, the row has no background drawable at all.
     */
    @Test
    public void anUnreadChatIsGreyUntilOpened() throws Exception {
        MainActivity main = signIn(signUp("Ola", 22, "Female"));
        Phone pat = otherPhone("Pat", 23, 0, 0);
        pat.post("/api_postChat.php", "recipient_id", MainActivity.my_id, "content", "Hi Ola");
        main.findViewById(R.id.nav_messages).performClick();
        ListView chats = list(main, R.id.lvChatList);
        waitFor(() -> chats.getAdapter().getCount() == 1);
        View unread = row(chats, 0);
        assertEquals(0xFFDDDDDD, ((ColorDrawable) unread.findViewById(R.id.mConstraintLayout).getBackground()).getColor());
        assertEquals("Hi Ola", ((TextView) unread.findViewById(R.id.tvMessage)).getText().toString());
        chats.performItemClick(unread, 0, 0);
        assertTrue(shown(main) instanceof ChatFragment);
        ListView chat = list(main, R.id.lvChat);
        waitFor(() -> chat.getAdapter().getCount() == 1);
        main.findViewById(R.id.nav_messages).performClick();
        assertNull(row(list(main, R.id.lvChatList), 0).findViewById(R.id.mConstraintLayout).getBackground());
        // the list kept from an answer that lacked "active", shown while the server is slow
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("chatList", "{\"i\":1,\"0\":{\"id\":"
                + pat.id() + ",\"name\":\"Pat\",\"message\":\"Hi Ola\",\"extra\":\"MESSAGE\",\"message_id\":1}}").commit();
        // HeldQueue takes over MainActivity.mainRequestQueue and keeps every request, so the list
        // below can come only from the kept "chatList" preference. Its row still shows the
        // message, even though that JSON has no "active" key.
        new HeldQueue();
        main.findViewById(R.id.nav_messages).performClick();
        assertEquals("Hi Ola", ((TextView) row(list(main, R.id.lvChatList), 0).findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void aPushForTheOpenChatRefreshesItAndOneForAnotherUserShowsNothing() throws Exception {
        MainActivity main = signIn(signUp("Quin", 24, "Male"));
        Phone rae = otherPhone("Rae", 25, 0, 0);
        rae.post("/api_postChat.php", "recipient_id", MainActivity.my_id, "content", "one");
        // The kept answer for this chat is not JSON. The wait for one row below passes only if
        // opening the chat still gets the message from the server.
        MainActivity.hmChatCache.put(rae.id(), "<html>Bad Gateway</html>"); // a kept answer that is not JSON
        main.openChat(rae.name(), rae.id());
        ListView chat = list(main, R.id.lvChat);
        waitFor(() -> chat.getAdapter().getCount() == 1);
        // One push names a different user and one names none, so neither may post a notification.
        push("999999", rae, "not for me");
        push(null, rae, "for nobody");
        assertEquals(0, shadowOf(notifications()).size());
        rae.post("/api_postChat.php", "recipient_id", MainActivity.my_id, "content", "two");
        // A push for this user from the partner of the open chat reloads the chat to two rows
        // instead of posting a notification.
        push(MainActivity.my_id, rae, "two");
        waitFor(() -> chat.getAdapter().getCount() == 2);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aPushShowsANotificationThatOpensTheChat() throws Exception {
        MainActivity main = signIn(signUp("Sam", 26, "Male"));
        // Waiting for the profile title makes sure the first screen is in place before the pushes
        // arrive.
        waitFor(() -> main.getTitle().equals("Sam")); // the first screen, the new user's profile, is in
        Phone tia = otherPhone("Tia", 27, 0, 0);
        Phone uma = otherPhone("Uma", 28, 0, 0);
        push(MainActivity.my_id, tia, "Are you there?");
        push(MainActivity.my_id, uma, "Hi Sam");
        for (Phone from : new Phone[] {tia, uma}) {
            // Each notification is posted under the sender's numeric id, so the two senders give
            // two notifications that are looked up separately.
            Notification notification = shadowOf(notifications()).getNotification(Integer.parseInt(from.id()));
            assertEquals(from == tia ? "Are you there?" : "Hi Sam", shadowOf(notification).getContentText());
            // The notification's pending intent, started as a new MainActivity, must open
            // ChatFragment with toUserId and the title set to that sender.
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
            assertTrue(shown(fromNotification) instanceof ChatFragment);
            assertEquals(from.id(), MainActivity.toUserId);
            assertEquals(from.name(), fromNotification.getTitle());
        }
    }
}
