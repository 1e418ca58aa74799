/*
 * Collects one rating and text for the number passed in, either typed with a rating from a radio
 * group or picked from eight preset buttons, and returns it to the caller before closing. Typed
 * comments go through the save button, which checks both inputs; presets go through addComment,
 * whose confirmation dialog builds the same Comments object. Ratings are strings: "0" means none
 * chosen, and the radio group sets "1" to "4". A banner and an interstitial ad load on create, and
 * the interstitial is shown after either path finishes if it has loaded.
 */
package uk.co.fendeto.fendeto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Screen for rating and commenting on one number, passed in the "przekaz_numer" extra. On success
 * it returns a Comments object under COMMENTS with RESULT_OK.
 */
public class AddCommentActivity extends AppCompatActivity {


    /**
     * Extra key under which the finished Comments is put into the result intent.
     */
    public static final String COMMENTS = "comments";
    private EditText contentEditText;

    private InterstitialAd mInterstitialAd;

    /**
     * Rating code for the typed comment; reset to "0" in onCreate and replaced by "1" to "4" when
     * a radio button is checked.
     */
    String selection;
    /**
     * Number being commented on, copied from the launching intent and written into every Comments
     * this screen returns.
     */
    String numer = "";
    private Button buttonTelemarketing;
    private Button buttonWindykacja;
    private Button buttonAutomat;
    private Button buttonNaciaganie;
    private Button buttonKurier;
    private Button buttonNumerPozytywny;
    private Button buttonUslugi;
    private Button buttonNumerPrywatny;
    /**
     * Static, so it outlives this instance; cleared on each onCreate and set when the search item
     * closes the screen.
     */
    public static Boolean szukaj = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        contentEditText = findViewById(R.id.content_et);
        RadioGroup ratingRg = findViewById(R.id.rating_rg);
        Button saveButton = findViewById(R.id.save_btn);

        // Start with no rating so the save check fails until a radio button is picked.
        selection = "0";

        Intent numerI = getIntent();


        // If the extra is missing, getStringExtra returns null, so the hint ends in "null" and
        // numer is null.
        contentEditText.setHint(getString(R.string.dodaj_komentarz_dla_numeru) + " " + numerI.getStringExtra("przekaz_numer"));
        numer = numerI.getStringExtra("przekaz_numer");

        szukaj = false;



        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


        AdRequest adRequestInter = new AdRequest.Builder().build();
        // The interstitial starts loading now so it may be ready by the time a comment is
        // submitted; it is shown only if loading has finished.
        mInterstitialAd.loadAd(adRequestInter);


        buttonTelemarketing = findViewById(R.id.buttonTelemarketing);
        buttonWindykacja = findViewById(R.id.buttonWindykacja);
        buttonAutomat = findViewById(R.id.buttonAutomat);
        buttonNaciaganie = findViewById(R.id.buttonNaciaganie);
        buttonKurier = findViewById(R.id.buttonKurier);
        buttonNumerPozytywny = findViewById(R.id.buttonNumerPozytywny);
        buttonUslugi = findViewById(R.id.buttonUslugi);
        buttonNumerPrywatny = findViewById(R.id.buttonNumerPrywatny);

        // Dodawanie szablonow

        // Telemarketing

        buttonTelemarketing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Preset buttons skip the text field and rating group: each opens a confirmation
                // dialog with a fixed text and code, "4" for these first four and "1" for the last
                // four, the same codes the radio group gives niebezpieczny_rb and pozytywny_rb.
                addComment("4", getString(R.string.telemarketing)).show();
            }
        });

        // Windykacja
        buttonWindykacja.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("4", getString(R.string.windykacja)).show();
            }
        });

        // Automat
        buttonAutomat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("4", getString(R.string.automat)).show();
            }
        });

        // Naciąganie
        buttonNaciaganie.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("4", getString(R.string.naci_ganie)).show();
            }
        });

        // Kurier
        buttonKurier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("1", getString(R.string.kurier)).show();
            }
        });

        // Numer pozytywny
        buttonNumerPozytywny.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("1", getString(R.string.numer_pozytywny)).show();
            }
        });

        // Usługi
        buttonUslugi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("1", getString(R.string.us_ugi)).show();
            }
        });

        // Numer prywatny
        buttonNumerPrywatny.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addComment("1", getString(R.string.numer_prywatny)).show();
            }
        });



        ratingRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The checked id is mapped to a rating code; an id not listed leaves the previous
                // selection in place.
                int selectedButtonId = group.findViewById(checkedId).getId();
                switch (selectedButtonId) {
                    case R.id.pozytywny_rb:
                        selection = "1";
                        break;

                    case R.id.neutralny_rb:
                        selection = "2";
                        break;

                    case R.id.irytujacy_rb:
                        selection = "3";
                        break;

                    case R.id.niebezpieczny_rb:
                        selection = "4";
                        break;

                    default:
                        break;
                }

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stays 0 only if both checks pass; the checks are not chained, so an empty text
                // and a missing rating are both reported in one tap.
                int result = 0;

                if (TextUtils.isEmpty(contentEditText.getText().toString())) {

                    contentEditText.setError(getString(R.string.to_pole_jest_wymagane));

                    result = 1;
                }

                // Example: text typed but no radio button touched keeps selection at "0", so a
                // toast is shown and nothing is returned.
                if (selection.equals("0")) {
                    result=1;

                    Toast.makeText(getApplicationContext(), getString(R.string.prosze_wyybrac_ocene_komentarza), Toast.LENGTH_LONG).show();
                }


                    if (result == 0) {

                        // The text is not trimmed, so a comment of only spaces passes the isEmpty
                        // check and is returned as typed.
                        Comments comments = new Comments();
                        comments.setTel_number(numer);
                        comments.setComment(contentEditText.getText().toString());

                                comments.setRating(selection);


                            Intent intent = new Intent();
                            intent.putExtra(COMMENTS, comments);


                            // The result must be set before finish so the caller receives
                            // RESULT_OK with the comment.
                            setResult(RESULT_OK, intent);


                            finish();

                        // The ad is shown only when already loaded; otherwise the screen closes
                        // without waiting for it.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }

                    }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_comment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // RESULT_CANCELED passes no comment back. szukaj stays true until the next onCreate.
            setResult(RESULT_CANCELED, new Intent(getApplicationContext(), NumberListActivity.class));
            finish();
            szukaj = true;

            return true;
        }

        // Back closes with RESULT_CANCELED like search, but leaves szukaj as onCreate set it.
        if (id == R.id.action_back) {
            setResult(RESULT_CANCELED, new Intent(getApplicationContext(), NumberListActivity.class));
            finish();


            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);


    }

    /**
     * Builds, but does not show, a confirmation dialog that returns a preset comment with the
     * given rating code and text; callers call show on it.
     */
    private AlertDialog addComment(final String rate, final String txt) {


            AlertDialog.Builder builder = new AlertDialog.Builder(AddCommentActivity.this);


            builder.setTitle("Adding an reviews to the number: " + numer);
            builder.setMessage("Do you really want to add reviews?");

            // Not cancelable, so back or an outside tap does not close it; only the two buttons
            // do.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.tak),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            // Yes builds the same result as the save button, but from the preset
                            // text and code, with no validation since both are fixed.
                            Comments comments = new Comments();
                            comments.setTel_number(numer);
                            comments.setComment(txt);
                            comments.setRating(rate);


                            Intent intent = new Intent();
                            intent.putExtra(COMMENTS, comments);


                            setResult(RESULT_OK, intent);


                            finish();

                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }

                        }
                    });


            // No does nothing beyond the dialog closing, leaving the screen open for another
            // choice.
            builder.setNegativeButton(getString(R.string.nie),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });





                return builder.create();

    }
}
