/*
 * Shows a settings screen of district and content-type checkboxes plus two switches, and keeps
 * them in step with the preference manager reached through AppController. onCreate inflates the
 * layout and binds every view to a field. It then posts a short task on the main thread that
 * copies the stored preferences into the views and only afterwards registers this activity as the
 * change listener. From then on, each toggle reaches onCheckedChanged, which edits the stored
 * district or type list, or one of two boolean flags, saves it and logs an analytics event; type
 * changes also call subscribeTopics. The loaders and setListeners read the view fields, so
 * setVariables must run before them.
 */
package com.belvodor.phwando.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the single OnCheckedChangeListener for every box and switch, so onCheckedChanged tells
 * the views apart by their view id rather than by separate listener objects.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag for the two catch blocks in onCreate; it resolves to the simple class name,
     * "SettingsActivity".
     */
    private static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Four district boxes; each one's preference key is its district name in lower case, e.g.
     * checkLilongwe stands for "lilongwe" in both loadDistricts and onCheckedChanged.
     */
    private AppCompatCheckBox checkLilongwe;
    private AppCompatCheckBox checkBlantyre;
    private AppCompatCheckBox checkZomba;
    private AppCompatCheckBox checkMzuzu;
    /**
     * Content-type boxes, stored as the string codes "1" to "7" in the types list rather than as
     * names; loadTypes and onCheckedChanged hold the code for each box.
     */
    private AppCompatCheckBox checkReligion;
    private AppCompatCheckBox checkEntertainment;
    private AppCompatCheckBox checkKidsParents;
    private AppCompatCheckBox checkCommunity;
    private AppCompatCheckBox checkArtsCulture;
    private AppCompatCheckBox checkShopping;
    private AppCompatCheckBox checkSports;
    /**
     * The remaining fifteen district boxes, bringing the district total to nineteen; checkNkhata
     * uses the key "nkhata bay" with a space, unlike its field name.
     */
    private AppCompatCheckBox checkLikoma;
    private AppCompatCheckBox checkMangochi;
    private AppCompatCheckBox checkSalima;
    private AppCompatCheckBox checkNkhata;
    private AppCompatCheckBox checkMwanza;
    private AppCompatCheckBox checkMulanje;
    private AppCompatCheckBox checkDowa;
    private AppCompatCheckBox checkDedza;
    private AppCompatCheckBox checkMachinga;
    private AppCompatCheckBox checkKaronga;
    private AppCompatCheckBox checkKasungu;
    private AppCompatCheckBox checkBalaka;
    private AppCompatCheckBox checkMchinji;
    private AppCompatCheckBox checkThyolo;
    private AppCompatCheckBox checkChikwawa;
    /**
     * The two switches map to boolean preferences (highlights and image loading) instead of list
     * entries.
     */
    private SwitchCompat switchHighlights;
    private SwitchCompat switchImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call, because every view field below is
        // looked up in activity_settings.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The toolbar is looked up outside the try, but it is only used inside it, where a failure
        // in action bar setup is caught.
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The try covers action bar setup, view binding and posting the loader task; it does not
        // cover the task's own run, which happens later outside this block.
        try {
            setSupportActionBar(toolbar);
            // Enabling the up arrow makes its press arrive in onOptionsItemSelected as
            // android.R.id.home, where the navigation is handled.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Settings");

            // Binding runs synchronously here, so all 28 fields are assigned before the posted
            // task can touch them.
            setVariables();

            // The no-argument Handler binds to the current thread's looper, so the loaders run on
            // the main thread. They run only after onCreate has returned.
            Handler handler = new Handler();
            // Among the loaders, order does not matter, since no listener is attached yet and each
            // writes only its own views; the 5 ms delay only pushes the work behind the current
            // message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTypes();
                    loadDistricts();
                    loadSwitches();
                    // The listeners are attached after the loaders, so only the user's changes
                    // are written back to preferences.
                    setListeners();
                }
            }, 5);

        } catch (NullPointerException ex) {
            // Both handlers only log the exception text and return, leaving the screen shown; a
            // null action bar from getSupportActionBar would land in this first branch and skip
            // setVariables and the posted task.
            Log.e(TAG, "onCreate(): " + ex.toString());
        } catch (Exception ex) {
            Log.e(TAG, "onCreate(): " + ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item is handled here; any other item goes straight to the superclass.
        if (item.getItemId() == android.R.id.home) {
            // The shared static counter on MainActivity is reset to 0 before leaving this screen.
            MainActivity.intentCount = 0;
            // NavUtils sends the user to this activity's declared parent in the same task and
            // finishes this one.
            NavUtils.navigateUpFromSameTask(this);
        }
        // The superclass result is returned even after navigating up, so the home branch does not
        // report the item as consumed on its own.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each lookup returns null if the id is missing from the inflated layout, and the failure
     * would then show up later as a NullPointerException in a loader or in setListeners.
     */
    private void setVariables() {

        checkLilongwe = findViewById(R.id.checkLilongwe);
        checkBlantyre = findViewById(R.id.checkBlantyre);
        checkZomba = findViewById(R.id.checkZomba);
        checkMzuzu = findViewById(R.id.checkMzuzu);

        checkReligion = findViewById(R.id.checkReligion);
        checkEntertainment = findViewById(R.id.checkEntertainment);
        checkKidsParents = findViewById(R.id.checkKidsParents);
        checkCommunity = findViewById(R.id.checkCommunity);
        checkArtsCulture = findViewById(R.id.checkArtsCulture);
        checkShopping = findViewById(R.id.checkShopping);
        checkSports = findViewById(R.id.checkSports);

        checkLikoma = findViewById(R.id.checkLikoma);
        checkMangochi = findViewById(R.id.checkMangochi);
        checkSalima = findViewById(R.id.checkSalima);
        checkNkhata = findViewById(R.id.checkNkhata);
        checkMwanza = findViewById(R.id.checkMwanza);
        checkMulanje = findViewById(R.id.checkMulanje);
        checkDowa = findViewById(R.id.checkDowa);
        checkDedza = findViewById(R.id.checkDedza);
        checkMachinga = findViewById(R.id.checkMachinga);
        checkKaronga = findViewById(R.id.checkKaronga);
        checkKasungu = findViewById(R.id.checkKasungu);
        checkBalaka = findViewById(R.id.checkBalaka);
        checkMchinji = findViewById(R.id.checkMchinji);
        checkThyolo = findViewById(R.id.checkThyolo);
        checkChikwawa = findViewById(R.id.checkChikwawa);
        switchHighlights = findViewById(R.id.switchHighlights);
        switchImages = findViewById(R.id.switchImages);
    }

    /**
     * Registers this activity on all 28 views, the 26 boxes and 2 switches; it is called only
     * after the loaders so their programmatic setChecked calls do not trigger a save.
     */
    private void setListeners() {
        checkLilongwe.setOnCheckedChangeListener(this);
        checkBlantyre.setOnCheckedChangeListener(this);
        checkZomba.setOnCheckedChangeListener(this);
        checkMzuzu.setOnCheckedChangeListener(this);
        checkReligion.setOnCheckedChangeListener(this);
        checkEntertainment.setOnCheckedChangeListener(this);
        checkKidsParents.setOnCheckedChangeListener(this);
        checkCommunity.setOnCheckedChangeListener(this);
        checkArtsCulture.setOnCheckedChangeListener(this);
        checkShopping.setOnCheckedChangeListener(this);
        checkSports.setOnCheckedChangeListener(this);
        checkLikoma.setOnCheckedChangeListener(this);
        checkMangochi.setOnCheckedChangeListener(this);
        checkNkhata.setOnCheckedChangeListener(this);
        checkSalima.setOnCheckedChangeListener(this);
        checkMwanza.setOnCheckedChangeListener(this);
        checkMulanje.setOnCheckedChangeListener(this);
        checkDowa.setOnCheckedChangeListener(this);
        checkMachinga.setOnCheckedChangeListener(this);
        checkDedza.setOnCheckedChangeListener(this);
        checkKaronga.setOnCheckedChangeListener(this);
        checkKasungu.setOnCheckedChangeListener(this);
        checkBalaka.setOnCheckedChangeListener(this);
        checkMchinji.setOnCheckedChangeListener(this);
        checkThyolo.setOnCheckedChangeListener(this);
        checkChikwawa.setOnCheckedChangeListener(this);
        switchHighlights.setOnCheckedChangeListener(this);
        switchImages.setOnCheckedChangeListener(this);
    }

    private void loadDistricts() {
        // Every box is set in both branches, so the view always matches the stored list whatever
        // the layout's default state was. contains uses String.equals, so case matters. Example: a
        // stored list of ["zomba", "nkhata bay"] checks only checkZomba and checkNkhata and clears
        // the other seventeen district boxes.
        ArrayList<String> districts = AppController.getInstance().getPrefManager().getDistricts();
        if (districts.contains("lilongwe")) {
            checkLilongwe.setChecked(true);
        } else {
            checkLilongwe.setChecked(false);
        }

        if (districts.contains("blantyre")) {
            checkBlantyre.setChecked(true);
        } else {
            checkBlantyre.setChecked(false);
        }

        if (districts.contains("zomba")) {
            checkZomba.setChecked(true);
        } else {
            checkZomba.setChecked(false);
        }

        // The key carries a space; onCheckedChanged adds and removes the same "nkhata bay" string,
        // so the two stay consistent.
        if (districts.contains("nkhata bay")) {
            checkNkhata.setChecked(true);
        } else {
            checkNkhata.setChecked(false);
        }

        if (districts.contains("salima")) {
            checkSalima.setChecked(true);
        } else {
            checkSalima.setChecked(false);
        }

        if (districts.contains("mangochi")) {
            checkMangochi.setChecked(true);
        } else {
            checkMangochi.setChecked(false);
        }

        if (districts.contains("likoma")) {
            checkLikoma.setChecked(true);
        } else {
            checkLikoma.setChecked(false);
        }

        // Mzuzu is listed here between the lake and northern districts, but each check only
        // touches its own box, so the order of these blocks has no effect.
        if (districts.contains("mzuzu")) {
            checkMzuzu.setChecked(true);
        } else {
            checkMzuzu.setChecked(false);
        }

        if (districts.contains("kasungu")) {
            checkKasungu.setChecked(true);
        } else {
            checkKasungu.setChecked(false);
        }

        if (districts.contains("karonga")) {
            checkKaronga.setChecked(true);
        } else {
            checkKaronga.setChecked(false);
        }

        if (districts.contains("mulanje")) {
            checkMulanje.setChecked(true);
        } else {
            checkMulanje.setChecked(false);
        }

        if (districts.contains("mwanza")) {
            checkMwanza.setChecked(true);
        } else {
            checkMwanza.setChecked(false);
        }

        if (districts.contains("dowa")) {
            checkDowa.setChecked(true);
        } else {
            checkDowa.setChecked(false);
        }

        if (districts.contains("mchinji")) {
            checkMchinji.setChecked(true);
        } else {
            checkMchinji.setChecked(false);
        }

        if (districts.contains("balaka")) {
            checkBalaka.setChecked(true);
        } else {
            checkBalaka.setChecked(false);
        }

        if (districts.contains("thyolo")) {
            checkThyolo.setChecked(true);
        } else {
            checkThyolo.setChecked(false);
        }

        if (districts.contains("chikwawa")) {
            checkChikwawa.setChecked(true);
        } else {
            checkChikwawa.setChecked(false);
        }

        if (districts.contains("machinga")) {
            checkMachinga.setChecked(true);
        } else {
            checkMachinga.setChecked(false);
        }

        if (districts.contains("dedza")) {
            checkDedza.setChecked(true);
        } else {
            checkDedza.setChecked(false);
        }


    }

    private void loadTypes() {
        // Types are stored as codes: "1" religion, "2" entertainment, "3" sports, "4" kids and
        // parents, "5" community, "6" arts and culture, "7" shopping. The code order differs from
        // the layout order, so sports is "3" even though its box is declared last.
        ArrayList<String> types = AppController.getInstance().getPrefManager().getTypes();
        if (types.contains("1")) {
            checkReligion.setChecked(true);
        } else {
            checkReligion.setChecked(false);
        }

        if (types.contains("2")) {
            checkEntertainment.setChecked(true);
        } else {
            checkEntertainment.setChecked(false);
        }

        // Sports reads code "3", matching the add and remove of "3" in onCheckedChanged.
        if (types.contains("3")) {
            checkSports.setChecked(true);
        } else {
            checkSports.setChecked(false);
        }

        if (types.contains("4")) {
            checkKidsParents.setChecked(true);
        } else {
            checkKidsParents.setChecked(false);
        }

        if (types.contains("5")) {
            checkCommunity.setChecked(true);
        } else {
            checkCommunity.setChecked(false);
        }

        if (types.contains("6")) {
            checkArtsCulture.setChecked(true);
        } else {
            checkArtsCulture.setChecked(false);
        }

        if (types.contains("5")) {
            checkCommunity.setChecked(true);
        } else {
            checkCommunity.setChecked(false);
        }

        // Shopping reads code "7", the highest code used by any box.
        if (types.contains("7")) {
            checkShopping.setChecked(true);
        } else {
            checkShopping.setChecked(false);
        }
    }

    private void loadSwitches() {
        // Each switch mirrors one boolean preference; images follows getImageLoad and highlights
        // follows getHighlights.
        if (AppController.getInstance().getPrefManager().getImageLoad()) {
            switchImages.setChecked(true);
        } else {
            switchImages.setChecked(false);
        }
        // The two flags are read independently, so either switch can be on while the other is off.
        if (AppController.getInstance().getPrefManager().getHighlights()) {
            switchHighlights.setChecked(true);
        } else {
            switchHighlights.setChecked(false);
        }
    }

    /**
     * Every registered box and switch reports here once the loaders' setChecked calls are done.
     * Both lists are read fresh from preferences on each call, edited and
     * written back whole, so each toggle is saved at once. The switch cases read the lists but do
     * not use them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both lists are fetched before the switch whatever view fired, so a district toggle also
        // reads the types list and the reverse.
        List<String> selectedTypes = AppController.getInstance().getPrefManager().getTypes();
        List<String> selectedDistricts = AppController.getInstance().getPrefManager().getDistricts();
        // An id with no matching case falls through the switch and nothing is saved or logged.
        switch (buttonView.getId()){
            case R.id.checkLilongwe:
                // Unchecking removes by value; List.remove(Object) drops the first equal entry and
                // leaves the list unchanged if the name is absent, and the list is still written
                // back.
                if (!isChecked){
                    selectedDistricts.remove("lilongwe");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    // The event is logged under "settings" with a label of the form "name :
                    // state", e.g. "lilongwe : false" when the box is cleared.
                    AppController.getInstance().logFirebaseEvent("settings", "lilongwe : " + isChecked);
                }else {
                    // Checking appends the name to the end of the list, so the stored order
                    // follows the order of toggles. Example: a stored ["blantyre"] becomes
                    // ["blantyre", "lilongwe"].
                    selectedDistricts.add("lilongwe");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "lilongwe : " + isChecked);
                }
                break;
            case R.id.checkBlantyre:
                if (!isChecked){
                    selectedDistricts.remove("blantyre");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "blantyre : " + isChecked);
                }else {
                    selectedDistricts.add("blantyre");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "blantyre : " + isChecked);
                }
                break;
            case R.id.checkZomba:
                if (!isChecked){
                    selectedDistricts.remove("zomba");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "zomba : " + isChecked);
                }else{
                    selectedDistricts.add("zomba");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "zomba : " + isChecked);
                }
                break;
            case R.id.checkMzuzu:
                if (!isChecked){
                    selectedDistricts.remove("mzuzu");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mzuzu : " + isChecked);
                }else {
                    selectedDistricts.add("mzuzu");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mzuzu : " + isChecked);
                }
                break;
            // Type cases differ from district cases in two ways: the label comes from a string
            // resource rather than the code, and subscribeTopics is called after setTypes has
            // stored the new list.
            case R.id.checkReligion:
                if (!isChecked){
                    // Code "1" is removed as a string value, not as index 1, because the argument
                    // is a String and resolves to remove(Object).
                    selectedTypes.remove("1");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_religion) + " : " + isChecked);
                    // Called in both branches, so topic subscriptions are refreshed on every type
                    // toggle, whether on or off.
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("1");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_religion) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkEntertainment:
                if (!isChecked){
                    selectedTypes.remove("2");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_entertainment) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("2");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_entertainment) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkKidsParents:
                if (!isChecked){
                    // Kids and parents uses code "4", matching loadTypes.
                    selectedTypes.remove("4");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_kids_parents) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("4");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_kids_parents) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkCommunity:
                if (!isChecked){
                    // Community uses code "5".
                    selectedTypes.remove("5");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_community) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("5");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_community) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkArtsCulture:
                if (!isChecked){
                    // Arts and culture uses code "6".
                    selectedTypes.remove("6");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_arts_culture) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("6");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_arts_culture) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkShopping:
                if (!isChecked){
                    // Shopping uses code "7".
                    selectedTypes.remove("7");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_shopping) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("7");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_shopping) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            case R.id.checkSports:
                if (!isChecked){
                    // Sports uses code "3", not the next code after shopping, matching its mapping
                    // in loadTypes.
                    selectedTypes.remove("3");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_sports) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }else {
                    selectedTypes.add("3");
                    AppController.getInstance().getPrefManager().setTypes(selectedTypes);
                    AppController.getInstance().logFirebaseEvent("settings", getString(R.string.string_topic_sports) + " : " + isChecked);
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
                break;
            // From here the district cases follow the same remove-or-add, save and log pattern as
            // the first four, and none of them calls subscribeTopics.
            case R.id.checkLikoma:
                if (!isChecked){
                    selectedDistricts.remove("likoma");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "likoma : " + isChecked);
                }else {
                    selectedDistricts.add("likoma");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "likoma : " + isChecked);
                }
                break;
            case R.id.checkMangochi:
                if (!isChecked){
                    selectedDistricts.remove("mangochi");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mangochi : " + isChecked);
                }else {
                    selectedDistricts.add("mangochi");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mangochi : " + isChecked);
                }
                break;
            case R.id.checkNkhata:
                if (!isChecked){
                    // The key here must match "nkhata bay" in loadDistricts exactly, space
                    // included, or the box would not restore its saved state.
                    selectedDistricts.remove("nkhata bay");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "nkhata bay : " + isChecked);
                }else {
                    selectedDistricts.add("nkhata bay");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "nkhata bay : " + isChecked);
                }
                break;
            case R.id.checkSalima:
                if (!isChecked){
                    selectedDistricts.remove("salima");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "salima : " + isChecked);
                }else {
                    selectedDistricts.add("salima");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "salima : " + isChecked);
                }
                break;
            case R.id.checkMwanza:
                if (!isChecked){
                    selectedDistricts.remove("mwanza");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mwanza : " + isChecked);
                }else {
                    selectedDistricts.add("mwanza");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mwanza : " + isChecked);
                }
                break;
            case R.id.checkMulanje:
                if (!isChecked){
                    selectedDistricts.remove("mulanje");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mulanje : " + isChecked);
                }else {
                    selectedDistricts.add("mulanje");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mulanje : " + isChecked);
                }
                break;
            case R.id.checkDowa:
                if (!isChecked){
                    selectedDistricts.remove("dowa");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "dowa : " + isChecked);
                }else {
                    selectedDistricts.add("dowa");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "dowa : " + isChecked);
                }
                break;
            case R.id.checkDedza:
                if (!isChecked){
                    selectedDistricts.remove("dedza");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "dedza : " + isChecked);
                }else {
                    selectedDistricts.add("dedza");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "dedza : " + isChecked);
                }
                break;
            case R.id.checkMachinga:
                if (!isChecked){
                    selectedDistricts.remove("machinga");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "machinga : " + isChecked);
                }else {
                    selectedDistricts.add("machinga");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "machinga : " + isChecked);
                }
                break;
            case R.id.checkKaronga:
                if (!isChecked){
                    selectedDistricts.remove("karonga");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "karonga : " + isChecked);
                }else {
                    selectedDistricts.add("karonga");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "karonga : " + isChecked);
                }
                break;
            case R.id.checkKasungu:
                if (!isChecked){
                    selectedDistricts.remove("kasungu");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "kasungu : " + isChecked);
                }else {
                    selectedDistricts.add("kasungu");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "kasungu : " + isChecked);
                }
                break;
            case R.id.checkBalaka:
                if (!isChecked){
                    selectedDistricts.remove("balaka");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "balaka : " + isChecked);
                }else {
                    selectedDistricts.add("balaka");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "balaka : " + isChecked);
                }
                break;
            case R.id.checkMchinji:
                if (!isChecked){
                    selectedDistricts.remove("mchinji");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mchinji : " + isChecked);
                }else {
                    selectedDistricts.add("mchinji");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "mchinji : " + isChecked);
                }
                break;
            case R.id.checkThyolo:
                if (!isChecked){
                    selectedDistricts.remove("thyolo");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "thyolo : " + isChecked);
                }else {
                    selectedDistricts.add("thyolo");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "thyolo : " + isChecked);
                }
                break;
            case R.id.checkChikwawa:
                if (!isChecked){
                    selectedDistricts.remove("chikwawa");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "chikwawa : " + isChecked);
                }else {
                    selectedDistricts.add("chikwawa");
                    AppController.getInstance().getPrefManager().setDistricts(selectedDistricts);
                    AppController.getInstance().logFirebaseEvent("settings", "chikwawa : " + isChecked);
                }
                break;
            // Switch cases store isChecked directly as a boolean, so no add or remove logic is
            // involved and repeated toggles simply overwrite the flag.
            case R.id.switchImages:
                AppController.getInstance().getPrefManager().setImageLoad(isChecked);
                // The label uses "images" rather than the view id or preference name, e.g. "images
                // : true".
                AppController.getInstance().logFirebaseEvent("settings", "images : " + isChecked);
                break;
            case R.id.switchHighlights:
                // Highlights follows the same direct boolean write as images, logged as
                // "highlights : state".
                AppController.getInstance().getPrefManager().setHighlights(isChecked);
                AppController.getInstance().logFirebaseEvent("settings", "highlights : " + isChecked);
                break;
        }

    }

    /**
     * Builds the same "settings" event with the "text : state" label format that the inline calls
     * in onCheckedChanged write out by hand.
     */
    private void logAnalytics(String text, boolean isChecked) {
        AppController.getInstance().logFirebaseEvent("settings", text + " : " + isChecked);
    }
}
