package uk.co.fendeto.fendeto;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by AddCommentActivity's menu results; nothing calls a member of it.
 */
public class NumberListActivity extends AppCompatActivity {
}
