/*
 * Tests the whole incoming-call path against a local Python HTTP server that each class run starts
 * on a free port. The server's address goes into the "callerinfo.url" system property, which
 * myHandler's URL rewriter reads on every request. Each test fakes a PHONE_STATE broadcast and
 * then polls the main looper, because Volley's replies come back from worker threads. It then
 * reads the notification and the custom toast that InterceptCall produces. The tests share the
 * server, the property and the static InterceptCall.number, while notifications and toasts are
 * cleared before each lookup.
 */
package uk.co.fendeto.fendeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Calls looked up on the caller-info stand-in (stubs/callerinfo.py), which each run starts itself. */
@RunWith(RobolectricTestRunner.class)
public class CallerInfoTest {

    private static Process server;
    private static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        // The script's output is discarded so that a full, unread pipe can never block it.
        server = new ProcessBuilder("python3", "stubs/callerinfo.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 101 times, 50 ms apart, which is about 5 seconds; after the last
        // failure the IOException is rethrown and the class fails to start.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
        serverUrl = "http://127.0.0.1:" + port;
        // myHandler reads this property on every rewrite, so a test can point requests somewhere
        // else partway through the run, as unknownNumberAndUnreachableServerAreSaid does.
        System.setProperty("callerinfo.url", serverUrl);
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that test classes running later in the same JVM send requests to the built-in
        // host again.
        System.clearProperty("callerinfo.url");
        server.destroy();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, and the socket closes before returning so the port
        // is left open for another process to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to 200 rounds of 25 ms, about 5 seconds, in which the sleep lets network threads
     * deliver their replies and idle() runs what they posted. A timeout passes silently and leaves
     * the caller's assertions to fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<Notification> notifications() {
        Application application = RuntimeEnvironment.getApplication();
        return shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void ring(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling delivers the broadcast before ring returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings, waits for the notification and the toast, and returns the notification's title and text. */
    private static String notificationFor(String number) throws InterruptedException {
        // Clearing first means the checks for exactly one notification and one toast count only
        // this call's output.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        ShadowToast.reset();
        ring(TelephonyManager.EXTRA_STATE_RINGING, number);
        idleUntil(() -> notifications().size() == 1 && ShadowToast.shownToastCount() == 1);
        Notification notification = notifications().get(0);
        // Joined as "title|text" so one assertEquals covers both fields.
        return notification.extras.getString(Notification.EXTRA_TITLE) + "|"
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The toast's icon and the lines that show, joined by '|'. */
    private static String toastLines() {
        View layout = ShadowToast.getLatestToast().getView();
        ImageView icon = layout.findViewById(R.id.imageViewPhone);
        // The icon is identified by the resource entry name it was created from, for example
        // "ic_call_four".
        StringBuilder lines = new StringBuilder(layout.getResources().getResourceEntryName(
                shadowOf(icon.getDrawable()).getCreatedFromResId())).append('|');
        for (int id : new int[]{R.id.textViewRating, R.id.textViewRank, R.id.textViewNumber, R.id.textViewLocation,
                R.id.textViewFirstRating, R.id.textViewSecondRating}) {
            TextView line = layout.findViewById(id);
            // Hidden lines are skipped, but a visible empty one still adds an empty segment, which
            // is the "||" in "ic_call|Check phone number in the database||441134960000|".
            if (line.getVisibility() == View.VISIBLE) lines.append(line.getText()).append('|');
        }
        return lines.toString();
    }

    @Test
    public void notificationShowsRatingAndNewestReviews() throws Exception {
        // The spaced number "44 113 496 0000" comes back as 441134960000 both in the title and in
        // InterceptCall.number, and the text lists the reviews numbered 1. and 2.
        assertEquals("Incoming call from: 441134960000|Dangerous number, reviews:\n1.Asked for my card number\n"
                + "2.Calls every evening", notificationFor("44 113 496 0000"));
        assertEquals("441134960000", InterceptCall.number);
        assertEquals("Incoming call from: 48225550123|Positive number, reviews:\n1.Parcel delivery",
                notificationFor("48 22 555 0123"));
    }

    @Test
    public void moreThanTwoReviewsStillPostTheFirstTwo() {
        // Calls showNotification directly with three comments. The text keeps only the first two,
        // "a" and "b", and takes its heading from the first comment's rating.
        new InterceptCall().showNotification(RuntimeEnvironment.getApplication(), List.of(new Comments("441", "Dangerous number", "a"),
                new Comments("441", "Annoying number", "b"), new Comments("441", "Neutral number", "c")), false);
        assertEquals("Dangerous number, reviews:\n1.a\n2.b", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void toastShowsRankLocationAndReviews() throws Exception {
        notificationFor("44 113 496 0000");
        assertEquals("ic_call_four|Very dangerous number|Number ranking 2/10|441134960000|Leeds, UK|-Asked for my card number|"
                + "-Calls every evening|", toastLines());

        notificationFor("999000111");
        // This number has a rank but no location or reviews, so those lines are hidden and the
        // string ends after the number.
        assertEquals("ic_call_five|Medium dangerous number|Number ranking 6/10|999000111|", toastLines());
    }

    @Test
    public void unknownNumberAndUnreachableServerAreSaid() throws Exception {
        assertEquals("Incoming call from: 123456|No number in the database", notificationFor("123 456"));
        assertEquals("ic_call|No number in the database|You can add it now|123456|", toastLines());

        // Nothing listens on a fresh free port, so every request fails with a refused connection
        // until the finally block points back at the server.
        System.setProperty("callerinfo.url", "http://127.0.0.1:" + freePort());
        try {
            assertEquals("Incoming call from: 441134960000|Click to check the number 441134960000 in the base",
                    notificationFor("441134960000"));
            assertEquals("ic_call|Check phone number in the database||441134960000|", toastLines());

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.rate_btn).performClick();
            // Feeds MainActivity an OK result as if AddCommentActivity had returned it, which
            // makes it post the review to the unreachable address.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(AddCommentActivity.COMMENTS, new Comments("441134960000", "2", "Quiet")));
            idleUntil(() -> main.getString(R.string.brak_polaczenia).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(main.getString(R.string.brak_polaczenia), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("callerinfo.url", serverUrl);
        }
    }

    @Test
    public void otherStatesShowNothing() throws Exception {
        ring(TelephonyManager.EXTRA_STATE_OFFHOOK, "441134960000");
        // No wait condition exists for "nothing happens", so a fixed half-second pause gives any
        // request time to finish before the empty checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() throws Exception {
        notificationFor("441134960000");
        // Firing the notification's PendingIntent must start MainActivity.
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void reviewSavedFromMainActivityShowsOnTheNextCall() throws Exception {
        // Set so MainActivity prefills this number and the rating screen receives it.
        InterceptCall.number = "07700900123";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rate_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        // The rating screen is built from the exact intent MainActivity started, and its real
        // result is handed back, so the review travels through addComment to the server.
        Activity rating = Robolectric.buildActivity(AddCommentActivity.class, started.intent).setup().get();
        ((EditText) rating.findViewById(R.id.content_et)).setText("Hangs up at once");
        ((RadioButton) rating.findViewById(R.id.neutralny_rb)).setChecked(true);
        rating.findViewById(R.id.save_btn).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(rating).getResultCode(), shadowOf(rating).getResultIntent());
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(main.getString(R.string.komentarz_zapisany), ShadowToast.getTextOfLatestToast());

        assertEquals("Incoming call from: 07700900123|Neutral number, reviews:\n1.Hangs up at once",
                notificationFor("07700 900123"));
        // The rank line is visible but empty and the location line is hidden, giving the empty
        // segment after the rating text.
        assertEquals("ic_call_sec|No rating for that number||07700900123|-Hangs up at once|", toastLines());
    }
}
