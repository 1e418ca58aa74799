/*
 * Drives AddCommentActivity in Robolectric through its views, dialogs and menu, with every test
 * starting from a fresh activity that open() launches for one number. The tests check that saving
 * is refused until both a text and a rating are given. They check that a filled form, or a
 * template confirmed with Yes, finishes with RESULT_OK and a Comments under COMMENTS. Menu items
 * instead finish with RESULT_CANCELED and set the static szukaj flag.
 */
package uk.co.fendeto.fendeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCommentActivityTest {

    private AddCommentActivity activity;

    @Before
    public void open() {
        // The number has no spaces, and the result assertions expect it back unchanged.
        Intent intent = new Intent().putExtra("przekaz_numer", "441134960000");
        activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first so that work posted there, such as a dialog button's follow-up,
     * has run before the finish and the result are checked.
     */
    private Comments returnedComments() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (Comments) shadowOf(activity).getResultIntent().getSerializableExtra(AddCommentActivity.COMMENTS);
    }

    @Test
    public void saveRefusesEmptyTextAndMissingRating() {
        EditText content = activity.findViewById(R.id.content_et);
        ((RadioButton) activity.findViewById(R.id.neutralny_rb)).setChecked(true);
        activity.findViewById(R.id.save_btn).performClick();
        // With a rating chosen and no text, the field shows its required-field error, no toast
        // appears and the screen stays open.
        assertEquals(activity.getString(R.string.to_pole_jest_wymagane), String.valueOf(content.getError()));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        // A second activity is used so that the rating checked on the first one cannot satisfy
        // this case, which has text but no rating.
        Activity other = Robolectric.buildActivity(AddCommentActivity.class, new Intent().putExtra("przekaz_numer", "1")).setup().get();
        ((EditText) other.findViewById(R.id.content_et)).setText("Silent call");
        other.findViewById(R.id.save_btn).performClick();
        // Both activities share the same resources, so reading the expected string through
        // activity gives the same message.
        assertEquals(activity.getString(R.string.prosze_wyybrac_ocene_komentarza), ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
    }

    @Test
    public void saveReturnsNumberRatingAndText() {
        ((EditText) activity.findViewById(R.id.content_et)).setText("Calls at night");
        ((RadioButton) activity.findViewById(R.id.irytujacy_rb)).setChecked(true);
        activity.findViewById(R.id.save_btn).performClick();
        Comments comments = returnedComments();
        assertEquals("441134960000", comments.getTel_number());
        // Checking irytujacy_rb comes back as the rating string "3".
        assertEquals("3", comments.getRating());
        assertEquals("Calls at night", comments.getComment());
    }

    @Test
    public void templateAsksFirstAndReturnsItsTextOnYes() {
        activity.findViewById(R.id.buttonWindykacja).performClick();
        // Tapping a template button opens a confirmation dialog, and nothing is returned until it
        // is answered.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No closes the dialog and leaves the activity open and unfinished.
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.buttonKurier).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Comments comments = returnedComments();
        assertEquals("441134960000", comments.getTel_number());
        assertEquals("1", comments.getRating());
        assertEquals(activity.getString(R.string.kurier), comments.getComment());
    }

    @Test
    public void menuLeavesWithoutResult() {
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_back));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(AddCommentActivity.szukaj);

        // szukaj is static, so it keeps its value across activity instances; open() swaps in a
        // fresh activity, but the next assertion reads the same field.
        open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(AddCommentActivity.szukaj);
    }
}
