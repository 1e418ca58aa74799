/*
 * Checks what MainActivity does on start and on its rate button. On start it must request exactly
 * READ_PHONE_STATE and READ_CALL_LOG and prefill the number field from InterceptCall.number. Its
 * rate button must start AddCommentActivity for a result.
 */
package uk.co.fendeto.fendeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLastCallerAndOpensRatingScreenForTheNumber() {
        // The static is set before building the activity, because onCreate reads it only once.
        InterceptCall.number = "48225550123";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG},
                shadow.getLastRequestedPermission().requestedPermissions);

        EditText number = activity.findViewById(R.id.number_et);
        assertEquals("48225550123", number.getText().toString());
        // The number is edited before the click to prove the extra carries the field's current
        // text, not the prefilled value.
        number.setText("441134960000");
        activity.findViewById(R.id.rate_btn).performClick();
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AddCommentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("441134960000", started.getStringExtra("przekaz_numer"));
    }
}
