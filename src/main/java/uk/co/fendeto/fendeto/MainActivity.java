/*
 * Sets up the screen and then waits on two user actions. On start it asks for the phone-state and
 * call-log permissions and fills the number field from the static InterceptCall.number. The rate
 * button sends the field's current text to AddCommentActivity as a for-result request. When that
 * screen returns RESULT_OK, the Comments it carried are posted as a form to the server through the
 * shared queue in myHandler, and a toast reports whether the request succeeded or failed.
 */
package uk.co.fendeto.fendeto;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher screen, also opened by InterceptCall's notification. It shows the last caller's
 * number, opens AddCommentActivity for it, and hands the returned review to the server.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks, so results from any other launch are ignored.
     */
    private static final int ADD_COMMENT = 1;
    private EditText numberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without these the PHONE_STATE broadcast reaches InterceptCall with no number.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}, 0);

        numberEditText = findViewById(R.id.number_et);
        // The static is read only here in onCreate, so a later call does not refresh the field
        // until the activity is created again.
        numberEditText.setText(InterceptCall.number);

        findViewById(R.id.rate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddCommentActivity.class);
                // The extra takes whatever the field holds at click time, so a number the user has
                // typed over the prefilled one is the one that gets rated.
                intent.putExtra("przekaz_numer", numberEditText.getText().toString());
                startActivityForResult(intent, ADD_COMMENT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return, such as AddCommentActivity's back or search menu items, posts
        // nothing.
        if (requestCode == ADD_COMMENT && resultCode == RESULT_OK) {
            addComment((Comments) data.getSerializableExtra(AddCommentActivity.COMMENTS));
        }
    }

    private void addComment(final Comments comments) {
        // Volley encodes getParams as a form body for this POST, and myHandler's rewriter may swap
        // the host before it is sent.
        StringRequest request = new StringRequest(Request.Method.POST, "https://callerinfo.example/android/addComment.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is ignored, so any response Volley treats as a success counts
                // as saved.
                Toast.makeText(getApplicationContext(), R.string.komentarz_zapisany, Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on network failures such as a refused connection, and also on error
                // responses from the server.
                Toast.makeText(getApplicationContext(), R.string.brak_polaczenia, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this later, when it builds the body on its own schedule, which is
                // why comments is captured as final.
                Map<String, String> params = new HashMap<>();
                params.put("number", comments.getTel_number());
                // The rating goes out under "op" as the string AddCommentActivity set, for example
                // "3" for irytujacy_rb.
                params.put("op", comments.getRating());
                params.put("txt", comments.getComment());
                return params;
            }
        };
        // The queue is built from the application context, so the singleton does not keep this
        // activity alive.
        myHandler.getInstance(this).addToRequestQue(request);
    }
}
