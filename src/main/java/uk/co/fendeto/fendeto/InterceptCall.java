/*
 * Reacts to phone-state broadcasts: when a call starts ringing, it takes the caller's number and
 * asks a remote service about it through two independent chains of Volley POST requests. One chain
 * fetches comments for the number and turns them into a single heads-up notification. The other
 * fills a custom toast layout step by step: first a 1–10 rating, then city and country, then up to
 * two comments, and the last step reached shows the toast. The inflated views and the two comment
 * lists are captured by the callbacks, so each step writes into the objects a later step displays.
 * Each parse or network failure on the toast chain still ends by showing the toast with whatever
 * was filled in so far.
 */
package uk.co.fendeto.fendeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterceptCall extends BroadcastReceiver {

    /**
     * Shared by the channel created on Android 8.0+ and by every builder below, so a notification
     * is posted to the channel this code sets up.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Static, so the value outlives this receiver instance. It is written only when a ringing call
     * carries a non-empty number, after whitespace removal, and stays empty until then.
     */
    public static String number = "";


    /**
     * Filled by the notification request. The first entry supplies the number and rating shown,
     * and at most the first two comments are used.
     */
    private List<Comments> commentsListForNotification;
    /**
     * Filled by the toast comments request; only its first two entries reach the layout.
     */
    private List<Comments> commentsListForToast;
    /**
     * True when the notification list holds a single status message rather than real comments. It
     * selects which notification text layout is built.
     */
    private boolean issue = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fresh lists on every broadcast, so entries from an earlier call cannot mix into this
        // call's callbacks.
        commentsListForNotification = new ArrayList<>();
        commentsListForToast = new ArrayList<>();

        // Catches any exception, including the NullPointerException thrown when the state extra,
        // the extras bundle or the number is missing, so a malformed broadcast is logged and
        // ignored rather than crashing the receiver.
        try {
            //podniesienie lub połaczenie lub koniec
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Only the ringing state starts lookups. The off-hook and idle states pass through
            // without doing anything.
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated without a parent because the whole view becomes the toast's own view in
                // showToast.
                View layout = inflater.inflate(R.layout.toast_layout, null);
                commentsListForNotification.clear();
                commentsListForToast.clear();
                // Reset before any request runs, because the notification callbacks set it and
                // showNotification reads it.
                issue = false;

                // Looked up once here and passed down the request chain, so every later callback
                // fills this same layout instance.
                ImageView imageView = layout.findViewById(R.id.imageViewPhone);
                TextView rating = layout.findViewById(R.id.textViewRating);
                TextView rank = layout.findViewById(R.id.textViewRank);
                TextView num = layout.findViewById(R.id.textViewNumber);
                TextView loc = layout.findViewById(R.id.textViewLocation);
                TextView rating1 = layout.findViewById(R.id.textViewFirstRating);
                TextView rating2 = layout.findViewById(R.id.textViewSecondRating);

                //dzwoni
                String tel = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                //czy numer dzwoniacego nie jest pusty?
                if (!tel.equals("")) {
                    // Strips every whitespace run, so "600 100 200" becomes "600100200" before it
                    // is stored, displayed and sent as a request parameter.
                    tel = tel.replaceAll("\\s+", "");

                    //tutaj skrypt wyswietlania powiadomien
                    number = tel;
                    num.setText(tel);
                    // The two lookups are queued independently and their replies can arrive in
                    // either order, so the notification and the toast do not wait for each other.
                    showCommentsForNotification(context, tel);
                    showRatingForToast(context, layout, imageView, rating, rank, tel, loc, rating1, rating2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the number and expects an object whose "All" array holds rows with "op" and "txt".
     * Each row becomes one entry with a rating label. An empty array, unparsable JSON or a network
     * error instead produces one status entry with issue set. Every path calls showNotification
     * exactly once.
     */
    public void showCommentsForNotification(Context context, String numer) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://callerinfo.example/android/getCommentForNotification.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("All");
                    // An empty array means the number is unknown to the service, so one status
                    // entry is shown in place of comments.
                    if (array.length() == 0) {
                        issue = true;

                        commentsListForNotification.add(new Comments(numer, "No number in the database", ""));
                    } else  {

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject report = array.getJSONObject(i);
                            String op = report.getString("op");
                            // Codes outside 1–4, for example "7", keep the "No rating" label.
                            String rating = "No rating";

                            switch (op) {
                                case "1":
                                    rating = "Positive number";
                                    break;
                                case "2":
                                    rating = "Neutral number";
                                    break;
                                case "3":
                                    rating = "Annoying number";
                                    break;
                                case "4":
                                    rating = "Dangerous number";
                                    break;
                            }

                            // Every entry carries the queried number rather than a number from the
                            // response, which the notification title relies on.
                            commentsListForNotification.add(new Comments(numer, rating, report.getString("txt")));
                        }
                    }

                    showNotification(context, commentsListForNotification, issue);

                } catch (JSONException e) {
                    // Rows read before the failure are dropped, so the error entry is shown alone.
                    commentsListForNotification.clear();
                    issue = true;
                    commentsListForNotification.add(new Comments(numer, "Error reading data from the database", ""));

                    showNotification(context, commentsListForNotification, issue);

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With issue set, showNotification shows only the rating field of this entry,
                // which here holds the prompt text.
                issue = true;
                commentsListForNotification.add(new Comments(numer, "Click to check the number " + numer + " in the base", ""));

                showNotification(context, commentsListForNotification, issue);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        // Queued through the shared handler instance; the response listeners above run when the
        // reply comes back.
        myHandler.getInstance(context).addToRequestQue(request);
    }

    /**
     * Builds one notification from the list, and the issue parameter chooses the text. When it is
     * true, the single entry is a status message and only its rating is shown. When it is false,
     * the rating is followed by the first two comments, numbered. The id is fixed, so a
     * notification for a newer call replaces the one for the earlier call.
     */
    public void showNotification(Context context, List<Comments> commentsList, boolean issue){


        // Tapping the notification opens MainActivity. NEW_TASK together with CLEAR_TASK starts it
        // in a fresh task, replacing any existing one.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Channels exist only from Android 8.0. The channel is created on every call, and creating
        // an existing id again does not add a second channel. The name reads the first entry, so
        // an empty list would throw IndexOutOfBoundsException here. Every path in this class
        // passes at least one entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Incoming call from: " + commentsList.get(0).getTel_number(), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The branches differ only in their text. A list with two or more entries and issue set
        // matches none of them, so no notification is posted for it.
        if (commentsList.size() == 1 && !issue){
            // The same string is given as content text and as BigTextStyle text, so the collapsed
            // view shows its start and the expanded view shows all of it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[] {0,100,100,100,100,100})
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.logo))
                    .setContentTitle("Incoming call from: " + commentsList.get(0).getTel_number())
                    .setContentText(commentsList.get(0).getRating() + ", reviews:\n1." + commentsList.get(0).getComment())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating() + ", reviews:\n1." + commentsList.get(0).getComment()))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // The fixed NOTIFICATION_ID means each notify replaces the notification that is
            // currently shown.
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        } else if (commentsList.size() == 1 && issue){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[] {0,100,100,100,100,100})
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.logo))
                    .setContentTitle("Incoming call from: " + commentsList.get(0).getTel_number())
                    .setContentText(commentsList.get(0).getRating())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating()))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        } else if (commentsList.size() >= 2 && !issue ){
            // With rating "Annoying number" and comments "Sales call" and "Hung up", the text
            // becomes "Annoying number, reviews:\n1.Sales call\n2.Hung up". Entries beyond the
            // second are not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[] {0,100,100,100,100,100})
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.logo))
                    .setContentTitle("Incoming call from: " + commentsList.get(0).getTel_number())
                    .setContentText(commentsList.get(0).getRating() + ", reviews:\n1." + commentsList.get(0).getComment() + "\n2." + commentsList.get(1).getComment())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating() + ", reviews:\n1." + commentsList.get(0).getComment() + "\n2." + commentsList.get(1).getComment()))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Posts the number and reads only the first row's "opinia" value, which sets the rating label,
     * the rank line and the icon. On success, including an empty array, it hands on to
     * getCityForToast. On a parse or network error, it shows the toast at once and the city and
     * comment lookups are skipped.
     */
    public void showRatingForToast(Context context, View layout, ImageView imageView, TextView rating, TextView rank, String numer, TextView loc, TextView rating1, TextView rating2) {

        StringRequest request = new StringRequest(Request.Method.POST, "https://callerinfo.example/android/interceptCall.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("All");
                    String textRating = "";
                    String textRank = "";

                    // An unknown number still continues to the city lookup, so a location can be
                    // shown for it.
                    if (array.length() == 0) {
                        rating.setText("No number in the database");
                        imageView.setImageResource(R.drawable.ic_call);
                        rank.setText("You can add it now");

                        getCityForToast(context, layout, numer, loc, rating1, rating2);
                    } else {

                        // Only the first row counts; any further rows are ignored.
                        JSONObject reportRating = array.getJSONObject(0);

                        // The value is compared as a string. Codes 1–4 share ic_call_four, 5–6
                        // ic_call_five, 7–8 ic_call_sec and 9–10 ic_call_thrd. For example, "6"
                        // gives "Medium dangerous number", "Number ranking 6/10" and ic_call_five.
                        switch (reportRating.getString("opinia")) {
                            case "1":
                                textRating = "Very dangerous number";
                                textRank = "Number ranking 1/10";
                                imageView.setImageResource(R.drawable.ic_call_four);
                                break;
                            case "2":
                                textRating = "Very dangerous number";
                                textRank = "Number ranking 2/10";
                                imageView.setImageResource(R.drawable.ic_call_four);

                                break;
                            case "3":
                                textRating = "Danger number";
                                textRank = "Number ranking 3/10";
                                imageView.setImageResource(R.drawable.ic_call_four);
                                break;
                            case "4":
                                textRating = "Danger number";
                                textRank = "Number ranking 4/10";
                                imageView.setImageResource(R.drawable.ic_call_four);

                                break;
                            case "5":
                                textRating = "Medium dangerous number";
                                textRank = "Number ranking 5/10";
                                imageView.setImageResource(R.drawable.ic_call_five);

                                break;
                            case "6":
                                textRating = "Medium dangerous number";
                                textRank = "Number ranking 6/10";
                                imageView.setImageResource(R.drawable.ic_call_five);

                                break;
                            case "7":
                                textRating = "The number is neutral";
                                textRank = "Number ranking 7/10";
                                imageView.setImageResource(R.drawable.ic_call_sec);

                                break;
                            case "8":
                                textRating = "The number is neutral";
                                textRank = "Number ranking 8/10";
                                imageView.setImageResource(R.drawable.ic_call_sec);

                                break;
                            case "9":
                                textRating = "Number is safe";
                                textRank = "Number ranking 9/10";
                                imageView.setImageResource(R.drawable.ic_call_thrd);

                                break;
                            case "10":
                                textRating = "Very positive number";
                                textRank = "Number ranking 10/10";
                                imageView.setImageResource(R.drawable.ic_call_thrd);
                                break;
                            // Any other value, such as "0" or "11", leaves textRank empty, so the
                            // rank line is cleared.
                            default:
                                textRating = "No rating for that number";
                                imageView.setImageResource(R.drawable.ic_call_sec);
                                break;
                        }
                        rating.setText(textRating);
                        rank.setText(textRank);
                        getCityForToast(context, layout, numer, loc, rating1, rating2);
                    }
                } catch (JSONException e) {
                    // The toast is shown straight away, so the location and comment views keep
                    // whatever the layout defines.
                    rating.setText("Error reading data from the database");
                    imageView.setImageResource(R.drawable.ic_call);
                    rank.setText("");
                    // Adds 10-pixel side and bottom padding to the location view before this early
                    // toast.
                    loc.setPaddingRelative(10, 0, 10, 10);
                    showToast(context, layout);

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure ends the chain here, like the parse failure above, with a
                // prompt in place of the rating.
                rating.setText("Check phone number in the database");
                imageView.setImageResource(R.drawable.ic_call);
                rank.setText("");
                loc.setPaddingRelative(10, 0, 10, 10);
                showToast(context, layout);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(request);
    }

    /**
     * Sends the full number under the key "code" and reads "miasto" and "kraj" from the first row,
     * joined as "city, country". It continues to the comment lookup only when the reply parses. On
     * a parse or network error, it shows the toast directly without comments.
     */
    private void getCityForToast(Context context, View layout, String numer, TextView loc, TextView rating1, TextView rating2){
        StringRequest request = new StringRequest(Request.Method.POST, "https://callerinfo.example/android/getCity.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("All");

                    // With an empty array, the location view's text and visibility stay as the
                    // layout defines them.
                    if (array.length() > 0) {

                        JSONObject prefix = array.getJSONObject(0);
                        loc.setText(prefix.getString("miasto") + ", " + prefix.getString("kraj"));
                        loc.setVisibility(View.VISIBLE);
                    }
                        // Runs for both an empty and a non-empty array, so the comments are
                        // requested whether or not a location was found.
                        showCommentsForToast(context, layout, numer, loc, rating1, rating2);

                } catch (JSONException e) {
                    // A parse failure can happen after the location was already set, and the toast
                    // then shows it.
                    showToast(context, layout);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                showToast(context, layout);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("code", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(request);
    }

    /**
     * Posts the number, turns each row's "op", "txt" and "num" into an entry of
     * commentsListForToast, and writes the first one or two comments into rating1 and rating2.
     * Every path ends in showToast, so this is the last step of the toast chain.
     */
    public void showCommentsForToast(Context context, View layout, String numer, TextView loc, TextView rating1, TextView rating2) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://callerinfo.example/android/getCommentForToast.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("All");

                    // An empty array skips the text views, and the toast still shows the rating
                    // and location filled in earlier.
                    if (array.length() > 0) {

                        // Entries are appended to the field list created in onReceive, so the size
                        // checks below count only this reply's rows.
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject report = array.getJSONObject(i);

                            String op = report.getString("op");
                            String rating = "No rating";

                            switch (op) {
                                case "1":
                                    rating = "Positive number";
                                    break;
                                case "2":
                                    rating = "Neutral number";
                                    break;
                                case "3":
                                    rating = "Annoying number";
                                    break;
                                case "4":
                                    rating = "Dangerous number";
                                    break;
                            }

                            // Unlike the notification entries, the number stored here comes from
                            // the row's "num" field.
                            commentsListForToast.add(new Comments(report.getString("num"), rating, report.getString("txt")));
                        }
                        // One comment fills rating1, and two or more fill rating1 and rating2 with
                        // the first two.
                        if (commentsListForToast.size() == 1) {
                            rating1.setText("-" + commentsListForToast.get(0).getComment());
                            rating1.setVisibility(View.VISIBLE);
                            // The side and bottom padding goes only to rating1 in the
                            // single-comment case; rating2's text and visibility are left
                            // unchanged there.
                            rating1.setPaddingRelative(10, 0, 10, 10);
                        } else if (commentsListForToast.size() >= 2) {
                            // Each comment is prefixed with "-", so "Hung up" is shown as "-Hung
                            // up".
                            rating1.setText("-" + commentsListForToast.get(0).getComment());
                            rating2.setText("-" + commentsListForToast.get(1).getComment());
                            rating1.setVisibility(View.VISIBLE);
                            rating2.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reached for an empty array too, so the toast appears once the comment lookup
                    // has parsed.
                    showToast(context, layout);
                } catch (JSONException e) {
                    // A failure partway through the rows leaves rating1 and rating2 untouched,
                    // because the display step after the loop is never reached.
                    loc.setPaddingRelative(10, 0, 10, 10);
                    showToast(context, layout);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure, the toast shows the rating and location gathered by the
                // earlier steps.
                loc.setPaddingRelative(10, 0, 10, 10);
                showToast(context, layout);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The number goes under the same "number" key as the other two lookups, unlike the
                // city lookup's "code".
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(request);
    }

    /**
     * Wraps the prepared layout in a new centred long-duration Toast. Each request chain calls it
     * at most once per ringing broadcast.
     */
    private void showToast(Context context, View layout) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
