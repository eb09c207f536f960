/*
 * Runs a step-by-step data entry screen that fills one database row per log or sawn piece of a
 * tally and then computes its volume. buildKeyboard reads the ordered field names for calcId from
 * calcs_fields, turns them into stage buttons and the stages list (always ending in RESULT), and
 * opens the cursor over the tally's rows. showStage loads the current row's value into the display
 * and swaps in keypad and confirm fragments. keypadListener edits the displayed text, and
 * confirmListener's submit writes it to the row and moves on. After the last input stage the
 * volume is computed and RecorderSummaryActivity is opened; its result code decides whether a new
 * row starts or the tally closes. New rows carry action 4 until confirmed with action 1, and
 * finishTally deletes any action 4 rows left in the tally.
 */
package sk.raltelin.woods_converter.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.ResultCallback;
import sk.raltelin.woods_converter.TimberCalculator;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.tally.TallyLogHistory;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeHistory;
import sk.raltelin.woods_converter.adapter.RecorderCursorAdapter;
import sk.raltelin.woods_converter.fragment.WoodSpeciesDialogFragment;
import sk.raltelin.woods_converter.fragment.keyboard.InputMode;
import sk.raltelin.woods_converter.fragment.keyboard.KeyboardFragment;
import sk.raltelin.woods_converter.fragment.keyboard.KeypadFragment;
import sk.raltelin.woods_converter.model.TallyRecord;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

/**
 * Entry screen driven by the stages list and the cursor. View.OnClickListener is implemented only
 * for the close button; stage buttons use buttonClickListener instead.
 */
public class RecorderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for RecorderSummaryActivity; onActivityResult only acts on summary result codes
     * when this code comes back.
     */
    private static final int REQUEST_ID_ACTIVITY_LIST = 1001;
    private final int requestCode = 1002;
    /**
     * Read from the metricPref preference in loadPreferences. It picks unit labels, integer or
     * decimal input for thickness and width, rounding of the stored result, and the division used
     * for the displayed total.
     */
    private boolean metricUnits = true;
    private TextView resultView;
    /**
     * onCreate raises the fraction digits to 2 and the integer minimum to 1, so 3.456 shows as
     * "3.46" and 0.5 as "0.5" rather than ".5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Species name passed in by the caller; the SPECIES stage shows it when the row has no species
     * of its own.
     */
    private String selectedSpeciesDesc = "-";
    TextView labelView;
    /**
     * Defaults from the extras, shown in place of a stored 0 for thickness and length; defaultQty
     * makes the QTY stage submit itself.
     */
    private float defaultThickness;
    private float defaultLength;
    private int defaultQty;
    private EditText notesInput;
    private LinearLayout keyboardLayout;
    /**
     * Set once finishTally has run, so the close button, the summary result and onDestroy cannot
     * delete rows or deactivate the tally twice.
     */
    private boolean finished = false;
    private ListView listView;
    RecorderCursorAdapter recordAdapter;
    /**
     * Cursor over all rows of this tally except action 3, kept on the row with recordId by
     * moveCursorToRecord. It stays null until buildKeyboard runs on the first layout pass.
     */
    Cursor cursor;
    /**
     * Species id handed in by the caller; used as the preselection and as the submitted value when
     * the row has no species.
     */
    private int selectedSpeciesId;
    /**
     * Cleared at the start of showStage and set again once the stage is ready. onBackPressed and
     * submit do nothing while it is false, and on the SPECIES stage it stays false until a species
     * result or handler message arrives.
     */
    volatile boolean ready = false;
    int calcId;
    int tallyId;
    /**
     * Id chosen on the SPECIES or ASSORTMENT stage; submit writes it to i_id_wood or ass.
     */
    int selectedId;
    /**
     * Position of the current stage in stages; showStage, back navigation and submit all read it.
     */
    int stageIndex;
    /**
     * Species id stored in the current row, read on the SPECIES stage and matched against the
     * loaded list in onMessageEvent.
     */
    int speciesId;
    /**
     * _id of the row being filled, or -1 when none exists yet; every update and the cursor
     * positioning use it.
     */
    long recordId = -1;
    /**
     * Stage order built by buildKeyboard from calcs_fields, with RESULT appended last. RESULT is
     * never shown as an input stage, because submit computes the volume once stageIndex reaches
     * size minus 2.
     */
    ArrayList<Stage> stages = new ArrayList<>();
    private String recorderName;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    ArrayList<View> stageViews;
    private int defaultAssortment;
    /**
     * Only its method field is used here: it is set from the logScale preference and written into
     * new rows for calcId 1.
     */
    TallyRecord calculator = new TallyRecord();
    private Tracker tracker;
    boolean withBark;
    App app;
    /**
     * Receives the species chosen in WoodSpeciesDialogFragment, which gets this handler in
     * showStage.
     */
    Handler handler;

    /**
     * Sets the field defaults and creates the handler. tallyId 777 stays in place only when
     * neither the extras nor the saved state supply one.
     */
    public RecorderActivity() {
        tallyId = 777;
        stageIndex = 0;
        ready = false;
        recordId = -1;
        stageViews = new ArrayList<>();
        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        stages = new ArrayList<>();
        calculator = new TallyRecord();

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages with what 34 carry no list and only re-enable input. Any other message
                // holds a list whose first item, if it has a positive groupId, becomes the
                // selection and its name is shown.
                if (msg.what != 34) {
                    ArrayList selectedSpecies = (ArrayList) msg.obj;
                    if (selectedSpecies.size() > 0 && ((ListItem) selectedSpecies.get(0)).groupId > 0) {
                        selectedId = ((ListItem) selectedSpecies.get(0)).groupId;
                        resultView.setText(((ListItem) selectedSpecies.get(0)).displayName);
                    }
                }
                // Set even when nothing was chosen, so the SPECIES stage never stays locked after
                // a message.
                ready = true;
                return true;
            }
        });


    }

    public long getRecordId() {
        return recordId;
    }

    /**
     * Answers the WoodSpeciesLoadTask started on the SPECIES stage, which is created with the same
     * id 125; events with other ids belong to other screens. It shows the name whose groupId
     * equals the row's species and unlocks input even when no item matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WoodSpeciesList event) {
        if (event.id != 125) {
            return;
        }
        for (ListItem item : event.species) {
            if (item.groupId == speciesId) {
                resultView.setText(item.displayName);
                break;
            }
        }
        ready = true;
    }

    /**
     * Registers for EventBus here and unregisters in onStop, so species results arriving while the
     * screen is stopped are not delivered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Recorder");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        EventBus.getDefault().register(this);
    }

    /**
     * Reads back the keys written by onSaveInstanceState. It runs after onCreate, so a recreated
     * screen gets its recordId and stage here rather than a new row. Missing strings become "".
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        calcId = outState.getInt("calcId", -1);
        tallyId = outState.getInt("tallyid", 777);
        selectedId = outState.getInt("idValue", -1);
        stageIndex = outState.getInt("curStage", 0);
        selectedSpeciesId = outState.getInt("selSpecies", -1);
        selectedSpeciesDesc = outState.getString("selSpeciesDesc");
        if (selectedSpeciesDesc == null)
            selectedSpeciesDesc = "";
        recorderName = outState.getString("recorderName");
        if (recorderName == null)
            recorderName = "";
        recordId = outState.getLong("curRecId", -1);
        withBark = outState.getBoolean("withbark", false);
        metricUnits = outState.getBoolean("isSi", true);
        finished = outState.getBoolean("isFinished", false);
        defaultThickness = outState.getFloat("thickness", 0.0f);
        defaultLength = outState.getFloat("def_length", 0.0f);
        defaultQty = outState.getInt("def_qty", 0);
    }

    /**
     * Saves the recording state under the keys that onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("calcId", calcId);
        outState.putInt("tallyid", tallyId);
        outState.putBoolean("withbark", withBark);
        outState.putBoolean("isSi", metricUnits);
        outState.putBoolean("isFinished", finished);
        outState.putInt("idValue", selectedId);
        outState.putInt("curStage", stageIndex);
        outState.putInt("selSpecies", selectedSpeciesId);
        outState.putString("selSpeciesDesc", selectedSpeciesDesc);
        outState.putString("recorderName", recorderName);
        outState.putLong("curRecId", recordId);
        outState.putFloat("thickness", defaultThickness);
        outState.putFloat("def_length", defaultLength);
        outState.putInt("def_qty", defaultQty);
    }

    /**
     * Reads the extras, sets the tally label and defers building the keyboard until the first
     * layout pass. buildKeyboard divides the container height by the field count, and that height
     * is only known once layout has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.recorder_1);
        tracker = ((App) getApplication()).getTracker();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);
        notesInput = findViewById(R.id.edRecorderResultEntry);
        resultView = findViewById(R.id.tvRecorderResultEntry);
        labelView = findViewById(R.id.tvRecorderResultLabel);
        // getSupportActionBar can return null; the exception is caught so the screen still opens.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                readArguments(bundle);
        }
        ((TextView) findViewById(R.id.btnTallyID))
                .setText("#" + tallyId);
        findViewById(R.id.btnClose).setOnClickListener(this);
        keyboardLayout = findViewById(R.id.recorderKeyboardData);
        // buildKeyboard must run before the first showStage, since it fills stages; stages.get(0)
        // would fail on an empty list.
        keyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buildKeyboard();
                showStage(stages.get(0));
                // The listener removes itself so later layout passes do not rebuild the keyboard
                // and append to stages again. The deprecated removal call is used below API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    keyboardLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    keyboardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        loadPreferences();
        // On first creation cursor is still null here, since buildKeyboard has not run yet, so
        // createRecord only inserts. A recreated screen gets its row back in onRestoreInstanceState.
        if (recordId == -1 && savedInstanceState == null)
            createRecord();
        // Shows the tally's current total volume right away, before any row is computed.
        updateTotalVolume();
    }

    /**
     * Copies the caller's extras into fields. Keys without a default here read as 0 or false when
     * absent, and a missing id gives -1, which onCreate and onNewIntent treat as needing a new
     * row.
     */
    private void readArguments(Bundle bundle) {
        calcId = bundle.getInt("calcId");
        tallyId = bundle.getInt("tallyRecord");
        withBark = bundle.getBoolean("withBark");
        selectedSpeciesId = bundle.getInt("selectedSpecies", -1);
        selectedSpeciesDesc = bundle.getString("selectedSpeciesDesc");
        recorderName = bundle.getString("recorderName");
        recordId = bundle.getLong("id", -1);
        defaultThickness = bundle.getFloat("thickness", 0.0f);
        defaultLength = bundle.getFloat("def_length", 0.0f);
        defaultQty = bundle.getInt("def_qty", 0);
        defaultAssortment = bundle.getInt("ass", 0);
    }

    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as text, so any value other than "true", including a missing
        // one read as "true", decides the units.
        metricUnits = prefs.getString("metricPref", "true").equals("true");
        calculator.method = prefs.getString("logScale", "huber");
    }

    /**
     * Inserts an empty row for this tally with action 4, which marks it as unconfirmed until the
     * summary result sets action 1. Only calcId 1 rows get the bark flag and the scale method.
     */
    private void createRecord() {
        ContentValues values = new ContentValues();
        values.put("action", 4);
        values.put("tally_id", tallyId);
        values.put("dt", dateFormat.format(System.currentTimeMillis()));
        values.put("isSi", metricUnits);
        if (calcId == 1) {
            values.put("withBark", withBark);
            values.put("method", calculator.method);
        }
        // The new _id becomes recordId. When the cursor already exists it is requeried and moved
        // to the new row so showStage reads it.
        recordId = app.getDatabase().insert(currentTable(), null, values);
        if (cursor != null) {
            cursor.requery();
            moveCursorToRecord();
        }
    }

    /**
     * While a stage is still loading, back does nothing. On the first stage it asks before
     * leaving; otherwise it steps back one stage, e.g. from index 2 to index 1.
     */
    @Override
    public void onBackPressed() {
        if (!ready)
            return;
        if (stageIndex == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecorderActivity.this);
            builder.setTitle(R.string.titleQuit);
            builder.setMessage(R.string.msgQuitRecorder);
            builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RecorderActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } else {
            stageIndex--;
            showStage(stages.get(stageIndex));
        }
    }

    /**
     * Each stage button carries its Stage as the view tag set in buildKeyboard, so tapping jumps
     * straight to that stage.
     */
    private void onButtonClicked(View button) {
        Stage stage = (Stage) button.getTag();
        showStage(stage);
    }

    /**
     * Fills the display for one stage from the current row and installs new KeypadFragment and
     * KeyboardFragment instances. Every read from the cursor sits in a try block, so a null cursor
     * or missing column falls back to "0", "-" or "1". ready is cleared first and set again at the
     * end of each non-species branch.
     */
    private void showStage(Stage stage) {
        ready = false;
        // Positions the cursor on recordId first, because submit and createRecord requery and can
        // leave it elsewhere.
        moveCursorToRecord();
        WoodsUtils.toggleKeyboard(this, notesInput);
        KeypadFragment fragment = new KeypadFragment();
        KeyboardFragment fragmentButtons = new KeyboardFragment();
        // Keeps stageIndex in step when the stage came from a button tap rather than from
        // stages.get(stageIndex).
        selectStage(stage);
        Bundle arguments = new Bundle();
        arguments.putInt("calcId", calcId);
        switch (stage) {
            case DIAMETER:
            case D_MIDDLE:
            case D_SMALL:
            case D_BIG:
                // Each diameter stage reads its own column (d_small, d_mid or d_big) but shares
                // integer input; the unit is cm for metric and inch otherwise.
                switch (stage) {
                    case D_SMALL:
                        labelView.setText(getString(R.string.lblDiamSmall) + " (" + getString(
                                metricUnits ? R.string.cm : R.string.inch) + ")");
                        try {
                            resultView.setText(decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("d_small"))));
                        } catch (Exception e) {
                            resultView.setText("0");
                        }
                        break;
                    case D_MIDDLE:
                        labelView.setText(getString(R.string.lblDiamMid) + " (" + getString(
                                metricUnits ? R.string.cm : R.string.inch) + ")");
                        try {
                            resultView.setText(decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("d_mid"))));
                        } catch (Exception e) {
                            resultView.setText("0");
                        }
                        break;
                    case D_BIG:
                        labelView.setText(getString(R.string.lblDiamBig) + " (" + getString(
                                metricUnits ? R.string.cm : R.string.inch) + ")");
                        try {
                            resultView.setText(decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("d_big"))));
                        } catch (Exception e) {
                            resultView.setText("0");
                        }
                        break;
                }
                notesInput.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                fragment.setMode(InputMode.INTEGER);
                fragmentButtons.setMode(InputMode.INTEGER);
                ready = true;
                break;
            // Notes use the text field instead of the display and a keypad in NONE mode. A null
            // stored note is shown as an empty field.
            case NOTES:
                resultView.setVisibility(View.GONE);
                labelView.setText(R.string.lblNote);
                fragment.setMode(InputMode.NONE);
                fragmentButtons.setMode(InputMode.NONE);
                notesInput.setVisibility(View.VISIBLE);
                notesInput.requestFocus();
                String notes = cursor.getString(cursor.getColumnIndex("notes"));
                if (notes != null)
                    notesInput.setText(notes);
                else
                    notesInput.setText("");
                final Runnable toggle = new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                WoodsUtils.toggleKeyboard(RecorderActivity.this, notesInput);
                            }
                        });
                    }
                };
                // The soft keyboard is toggled again 200 ms later on the UI thread, after the
                // fragment transaction below has been committed.
                new Handler().postDelayed(toggle, 200);
                ready = true;
                break;
            // Only calcId 1 (m or feet) and 70 (mm or feet) set a unit label here. A stored length
            // of 0 shows the default instead, e.g. stored 0 with defaultLength 4.5 shows "4.5".
            case LENGTH:
                if (calcId == 1)
                    labelView.setText(getString(R.string.lblLength) + " (" + getString(
                            metricUnits ? R.string.m : R.string.feet) + ")");
                else if (calcId == 70)
                    labelView.setText(getString(R.string.lblLength) + " (" + getString(
                            metricUnits ? R.string.mm : R.string.feet) + ")");

                notesInput.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                try {
                    float len = cursor.getFloat(cursor.getColumnIndex("length"));
                    if (len == 0 && defaultLength != 0)
                        len = defaultLength;
                    resultView.setText(decimalFormat.format(len));
                } catch (Exception e) {
                    resultView.setText("0");
                }
                fragment.setMode(InputMode.DECIMAL);
                fragmentButtons.setMode(InputMode.DECIMAL);
                ready = true;
                break;
            // A stored 0 shows defaultThickness. Metric input is whole millimetres and imperial
            // input is decimal inches; width below follows the same rule.
            case THICKNESS:
                labelView.setText(getString(R.string.lblThickness) + " (" + getString(
                        metricUnits ? R.string.mm : R.string.inch) + ")");
                notesInput.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                try {
                    float tVal = cursor.getFloat(cursor.getColumnIndex("thickness"));
                    resultView.setText(decimalFormat.format(
                            tVal == 0 ? defaultThickness : tVal));
                } catch (Exception e) {
                    resultView.setText("0");
                }
                fragment.setMode(metricUnits ? InputMode.INTEGER : InputMode.DECIMAL);
                fragmentButtons.setMode(metricUnits ? InputMode.INTEGER : InputMode.DECIMAL);
                ready = true;
                break;
            case WIDTH:
                labelView.setText(getString(R.string.lblWidth) + " (" + getString(
                        metricUnits ? R.string.mm : R.string.inch) + ")");
                notesInput.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                try {
                    resultView.setText(decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("width"))));
                } catch (Exception e) {
                    resultView.setText("0");
                }
                fragment.setMode(metricUnits ? InputMode.INTEGER : InputMode.DECIMAL);
                fragmentButtons.setMode(metricUnits ? InputMode.INTEGER : InputMode.DECIMAL);
                ready = true;
                break;
            // The keypad gets calcId through its arguments in barcode mode; a missing barcode
            // shows "-".
            case BARCODE:
                notesInput.setVisibility(View.GONE);
                labelView.setText(R.string.lblBarcode);
                try {
                    resultView.setText(cursor.getString(cursor.getColumnIndex("barcode")));
                } catch (Exception e) {
                    resultView.setText("-");
                }
                resultView.setVisibility(View.VISIBLE);
                fragment.setArguments(arguments);
                fragment.setMode(InputMode.BARCODE);
                fragmentButtons.setMode(InputMode.BARCODE);
                ready = true;
                break;
            // Shows the stored assortment text and id. When the row has ass 0 and a default was
            // passed, that default's quality name is looked up. For example, defaultAssortment 3
            // shows the quality of assortment row 3 and selects id 3.
            case ASSORTMENT:
                notesInput.setVisibility(View.GONE);
                labelView.setText(R.string.lblAssortment);
                try {
                    resultView.setText(cursor.getString(cursor.getColumnIndex("ass_text")));
                    selectedId = cursor.getInt(cursor.getColumnIndex("ass"));
                } catch (Exception e) {
                    resultView.setText("-");
                    selectedId = -1;
                }
                if (selectedId == 0 && defaultAssortment > 0) {
                    Cursor cursorAss = app.getDatabase()
                            .rawQuery("select * from assortment where _id=?", new String[]{defaultAssortment + ""});
                    if (cursorAss.moveToFirst()) {
                        resultView.setText(cursorAss.getString(cursorAss.getColumnIndex("quality")));
                        selectedId = defaultAssortment;
                    }
                    WoodsUtils.closeCursor(cursorAss);
                }
                resultView.setVisibility(View.VISIBLE);
                // The assortment keypad receives tallyId as well as calcId.
                arguments.putInt("tallyId", tallyId);
                fragment.setArguments(arguments);
                fragment.setMode(InputMode.ASSORTMENT);
                fragmentButtons.setMode(InputMode.ASSORTMENT);
                ready = true;
                break;
            // A stored 0 shows as 1 for calcId 1. replaceOnInput makes the first typed digit
            // replace it, so typing 5 gives "5" rather than "15".
            case QTY:
                notesInput.setVisibility(View.GONE);
                labelView.setText(getString(R.string.lblQTY) + " (" + getString(R.string.pcs) + ")");
                try {
                    int qtyValue = cursor.getInt(cursor.getColumnIndex("qty"));
                    resultView.setText("" + (qtyValue == 0 && calcId == 1 ? 1 : qtyValue));
                    if (qtyValue == 0)
                        replaceOnInput = true;
                } catch (Exception e) {
                    resultView.setText("1");
                }
                resultView.setVisibility(View.VISIBLE);
                fragment.setArguments(arguments);
                fragment.setMode(InputMode.INTEGER);
                fragmentButtons.setMode(InputMode.INTEGER);
                ready = true;
                // With a default quantity on calcId 1 the stage submits itself. With defaultQty 2
                // it shows "2", saves it and moves on, so the user never sees QTY. The return
                // skips the fragment commit, because submit already showed the next stage.
                if (defaultQty != 0 && calcId == 1) {
                    resultView.setText(defaultQty + "");
                    confirmListener.onString("submit");
                    return;
                }
                break;
            // The species picker fragment takes the keyboard container instead of a keypad. ready
            // stays false here until the handler or onMessageEvent delivers a species.
            case SPECIES:
                notesInput.setVisibility(View.GONE);
                labelView.setText(R.string.species);
                resultView.setText("-");
                resultView.setVisibility(View.VISIBLE);
                fragment.setArguments(arguments);
                arguments.putInt("layout", R.layout.species_keyboard_listview_template);
                WoodSpeciesDialogFragment speciesFragment = new WoodSpeciesDialogFragment();
                arguments.putBoolean("showHeader", false);
                ArrayList<ListItem> selectedSpecies = new ArrayList<>(1);
                ListItem item = new ListItem();
                int id = -1;
                // Species id from the current row, or -1 when there is no cursor or no rows.
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        id = cursor.getInt(cursor.getColumnIndex("i_id_wood"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                speciesId = id;
                // A row without a species but with a passed-in description shows that name and
                // preselects selectedSpeciesId, and no load task is started. Otherwise the stored
                // species becomes the selection and its name is loaded in the background.
                if (speciesId < 1 && selectedSpeciesDesc != null && !selectedSpeciesDesc.isEmpty()) {
                    resultView.setText(selectedSpeciesDesc);
                    selectedId = selectedSpeciesId;
                } else {
                    selectedId = speciesId;
                    // Without bark the picker gets no calcId.
                    if (!withBark)
                        arguments.remove("calcId");
                    // the result arrives in onMessageEvent with id 125
                    WoodSpeciesLoadTask task = new WoodSpeciesLoadTask((App) getApplication(), null, 125);
                    task.execute();
                }
                // Preselects the row's species, or the passed-in one when the row has none.
                item.groupId = (speciesId > 0 ? speciesId : selectedSpeciesId);
                selectedSpecies.add(item);
                speciesFragment.setSelectedSpecies(selectedSpecies);
                arguments.putBoolean("withBark", withBark);
                speciesFragment.setArguments(arguments);
                speciesFragment.setHandler(handler);
                fragmentButtons.setMode(InputMode.SPECIES);
                fragmentButtons.setListener(confirmListener);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.recorderKeyboardConfirm, fragmentButtons, "keyboardConfirm")
                        .replace(R.id.recorderKeyboard, speciesFragment, "keyboard")
                        .commit();
                break;
        }
        // Every non-species stage gets its listeners before the transaction that replaces both
        // fragment containers.
        if (stage != Stage.SPECIES) {
            fragmentButtons.setListener(confirmListener);
            fragment.setListener(keypadListener);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.recorderKeyboardConfirm, fragmentButtons, "keyboardConfirm")
                    .replace(R.id.recorderKeyboard, fragment, "keyboard")
                    .commit();
            ready = true;
        }
    }

    private void onSubmitDone() {
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Edits the displayed value as keypad keys are pressed; it always works on the stage at
     * stageIndex.
     */
    ResultCallback keypadListener = new ResultCallback() {
        @Override
        public void onInt(int value) {
            TextView view = findViewById(R.id.tvRecorderResultEntry);
            String s = view.getText().toString();
            switch (stages.get(stageIndex)) {
                case BARCODE:
                    // On the barcode stage the key value -2 opens the scanner instead of adding a
                    // digit. Barcodes grow to 10 characters, and a "-" placeholder is replaced, so
                    // typing 4 on "-" gives "4".
                    if (value == -2) {
                        startBarcodeScan();
                        break;
                    }
                    if (s.length() < 10) {
                        view.setText(s.equals("-") ? value + "" : s + value);
                    }
                    break;
                default:
                    // Other values grow to 6 characters, decimal point included. A lone "0" or a
                    // pending replaceOnInput is replaced, e.g. "0" plus 7 gives "7" and "12" plus
                    // 3 gives "123".
                    if (s.length() < 6) {
                        view.setText(s.equals("0") || replaceOnInput ? value + "" : s + value);
                        replaceOnInput = false;
                    }
                    break;
            }
        }

        @Override
        public void onString(String value) {
            TextView view = findViewById(R.id.tvRecorderResultEntry);
            String s = view.getText().toString();
            // Only "." is handled, and only once, so "12" becomes "12." while "12.5" is left as
            // is.
            if (value.equals(".")) {
                if (!s.contains("."))
                    view.setText(s + ".");
            }
        }

        // The assortment keypad reports both the chosen id and its label; other stages ignore
        // this.
        @Override
        public void onIntString(int id, String value) {
            switch (stages.get(stageIndex)) {
                case ASSORTMENT:
                    resultView.setText(value);
                    selectedId = id;
                    break;
            }
        }
    };
    /**
     * Makes the next digit replace the shown value. Clear and a QTY stage with stored 0 set it,
     * and any digit typed while the value is under 6 characters clears it.
     */
    private boolean replaceOnInput = false;

    /**
     * Handles the confirm row: "clear" resets the value, and "submit" saves it and moves on.
     */
    ResultCallback confirmListener = new ResultCallback() {
        @Override
        public void onInt(int value) {
        }

        @Override
        public void onString(String value) {
            // Each stage resets to its own placeholder; QTY resets to "1", not "0".
            if (value.equals("clear")) {
                replaceOnInput = true;
                switch (stages.get(stageIndex)) {
                    case LENGTH:
                    case D_SMALL:
                    case D_MIDDLE:
                    case D_BIG:
                    case DIAMETER:
                    case THICKNESS:
                    case WIDTH:
                        resultView.setText("0");
                        break;
                    case QTY:
                        resultView.setText("1");
                        break;
                    case BARCODE:
                        resultView.setText("-");
                        break;
                    case NOTES:
                        notesInput.setText("");
                        break;
                    case ASSORTMENT:
                    case SPECIES:
                        resultView.setText("-");
                        break;
                }
            } else if (value.equals("submit")) {
                if (!ready)
                    return;
                onSubmitDone();
                float number;
                ContentValues val = new ContentValues();
                switch (stages.get(stageIndex)) {
                    case QTY:
                        int qty = Integer.parseInt(resultView.getText().toString());
                        if (qty == 0)
                            return;
                        val.put("qty", qty);
                        break;
                    case NOTES:
                        val.put("notes", notesInput.getText().toString());
                        try {
                            WoodsUtils.toggleKeyboard(RecorderActivity.this, notesInput);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case LENGTH:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("length", number);
                        break;
                    case D_SMALL:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("d_small", number);
                        break;
                    case D_MIDDLE:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("d_mid", number);
                        break;
                    case D_BIG:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("d_big", number);
                        break;
                    case THICKNESS:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("thickness", number);
                        break;
                    case WIDTH:
                        number = Float.parseFloat(resultView.getText().toString().replace(",", "."));
                        if (number == 0)
                            return;
                        val.put("width", number);
                        break;
                    case BARCODE:
                        val.put("barcode", resultView.getText().toString());
                        break;
                    // Only a positive species id is accepted; otherwise the user stays on the
                    // species stage.
                    case SPECIES:
                        if (selectedId > 0) {
                            val.put("i_id_wood", selectedId);
                        } else
                            return;
                        break;
                    case ASSORTMENT:
                        val.put("ass", selectedId);
                        val.put("ass_text", resultView.getText().toString());
                        break;
                }

                // RESULT has no column of its own, so it is excluded. Every other stage updates
                // the row, requeries and refreshes the list.
                if (!stages.get(stageIndex).equals(Stage.RESULT)) {
                    app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});
                    cursor.requery();
                    moveCursorToRecord();
                    recordAdapter.notifyDataSetChanged();
                }
                // Advances until the last input stage. With stages LENGTH, D_MIDDLE, QTY, RESULT
                // (size 4) it advances from index 0 and 1; submitting at index 2 computes the
                // result.
                if (stageIndex < stages.size() - 2) {
                    stageIndex++;
                    showStage(stages.get(stageIndex));
                } else {
                    // Reads the saved row again, so the calculation sees every submitted value.
                    // calcId 1 uses loadEntry, and every other calc uses loadSawnEntry.
                    Cursor cursor = app.getDatabase()
                            .rawQuery("select * from " + currentTable() + " where _id=" + recordId, new String[]{});
                    cursor.moveToFirst();
                    TallyRecord record;
                    if (calcId == 1)
                        record = TimberCalculator.loadEntry((App) getApplication(), cursor);
                    else
                        record = TimberCalculator.loadSawnEntry(cursor);
                    cursor.close();
                    val.clear();
                    // Metric volume is stored as computed; imperial volume is rounded to a whole
                    // number, e.g. 123.6 becomes 124.
                    val.put("result", metricUnits ? record.volume : Math.round(record.volume));
                    if (record.barkVolume > 0)
                        val.put("result_bark", record.barkVolume);
                    app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});
                    // Requeries the activity's cursor, not the local one closed above, before the
                    // total and the list refresh.
                    RecorderActivity.this.cursor.requery();
                    updateTotalVolume();
                    recordAdapter.notifyDataSetChanged();
                    // The summary screen gets the row id, calc, stage order, bark flag and
                    // recorder name; its result code comes back in onActivityResult.
                    Intent intent = new Intent(RecorderActivity.this, RecorderSummaryActivity.class);
                    intent.putExtra("id", recordId);
                    intent.putExtra("calcId", calcId);
                    intent.putExtra("stages", stages);
                    intent.putExtra("withBark", withBark);
                    intent.putExtra("recorderName", recorderName);
                    startActivityForResult(intent, RecorderActivity.REQUEST_ID_ACTIVITY_LIST);
                }
            }
        }

        @Override
        public void onIntString(int id, String value) {
        }
    };

    /**
     * The scanner result, when present, replaces the displayed barcode; the summary result codes
     * are handled separately below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            resultView.setText(scanResult.getContents());
        }
        // RESULT_OK confirms the row (action 1 plus mTime) and starts a new row at the first
        // stage. -2 confirms, closes the tally and opens the matching history screen, and 1
        // confirms and opens AddBarcodeActivity_. -3 only finishes, so the row keeps action 4 and
        // finishTally in onDestroy deletes it.
        if (requestCode == REQUEST_ID_ACTIVITY_LIST) {
            switch (resultCode) {
                case RESULT_OK:
                    ContentValues val = new ContentValues(3);
                    val.put("action", 1);
                    val.put("mTime", System.currentTimeMillis());
                    RecorderActivity.this.app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});

                    createRecord();
                    selectStage(stages.get(0));
                    showStage(stages.get(0));
                    recordAdapter.notifyDataSetChanged();
                    onSubmitDone();
                    updateTotalVolume();
                    break;
                case -2:
                    val = new ContentValues(3);
                    val.put("action", 1);
                    val.put("mTime", System.currentTimeMillis());
                    app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});
                    finishTally();
                    startActivity(new Intent(this, calcId == 70 ? TimberVolumeHistory.class : TallyLogHistory.class));
                    finish();
                    break;
                case -3:
                    finish();
                    break;
                case 1:
                    val = new ContentValues(3);
                    val.put("action", 1);
                    val.put("mTime", System.currentTimeMillis());
                    RecorderActivity.this.app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});
                    Intent intent = new Intent(this, AddBarcodeActivity_.class);
                    intent.putExtra("tallyId", tallyId);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * Chooses the table for this screen's calcId; every query and update on rows goes through it.
     */
    private String currentTable() {
        return tableForCalc(calcId);
    }

    /**
     * calcId 70 uses tv_tally; every other value, 1 included, uses tally_record.
     */
    public static String tableForCalc(int calcId) {
        return calcId == 70 ? "tv_tally" : "tally_record";
    }

    /**
     * Deletes this tally's unconfirmed action 4 rows, stamps mTime on the current row and sets
     * isActive 0 on every tally row whose calc_id matches. The finished flag makes later calls do
     * nothing.
     */
    private void finishTally() {
        if (!finished) {
            app.getDatabase().delete(currentTable(), "tally_id=? AND action=?", new String[]{tallyId + "", "4"});
            ContentValues val = new ContentValues(2);
            val.put("mTime", System.currentTimeMillis());
            app.getDatabase().update(currentTable(), val, "_id=?", new String[]{recordId + ""});
            ContentValues values = new ContentValues(1);
            values.put("isActive", 0);
            app.getDatabase().update("tally", values, "calc_id=?", new String[]{calcId + ""});
            finished = true;
        }
    }

    /**
     * Linear search over stages. When the stage is absent stageIndex is left unchanged; when it
     * appears more than once the last match wins.
     */
    private void selectStage(Stage stage) {
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i) == stage) {
                stageIndex = i;
            }
        }
    }

    /**
     * Builds one button per calcs_fields column in ord order, adds matching stages, and adds
     * colored strips to a header row for the records list. Each button gets an equal share of the
     * container height, e.g. 600 px over 5 fields gives 120 px. With no fields the division throws
     * and is caught, and height stays -1, the MATCH_PARENT value.
     */
    private void buildKeyboard() {
        stageViews.clear();
        keyboardLayout.removeAllViews();
        Cursor cursor = app.getDatabase()
                .rawQuery("select col from calcs_fields where calcId=? order by ord", new String[]{calcId + ""});
        LayoutInflater inflater = getLayoutInflater();
        final LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String logScale = prefs.getString("logScale", "huber");
        int height = -1, width = -1;
        try {
            height = keyboardLayout.getHeight() / cursor.getCount();
            width = keyboardLayout.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor.moveToFirst()) {
            do {
                String col = cursor.getString(cursor.getColumnIndex("col"));
                View view = null;
                // Note, species and barcode buttons add no colored strip to the header.
                if (col.equals("note")) {
                    view = inflater.inflate(R.layout.button_keyboard_note, null, false);
                    view.setTag(Stage.NOTES);
                    stages.add(Stage.NOTES);
                } else if (col.equals("assortment")) {
                    ll.addView(createStageSeparator(Stage.ASSORTMENT));
                    view = inflater.inflate(R.layout.button_keyboard_assortment, null, false);
                    stages.add(Stage.ASSORTMENT);
                    view.setTag(Stage.ASSORTMENT);
                } else if (col.equals("species")) {
                    view = inflater.inflate(R.layout.button_keyboard_species, null, false);
                    stages.add(Stage.SPECIES);
                    view.setTag(Stage.SPECIES);
                } else if (col.equals("quantity")) {
                    ll.addView(createStageSeparator(Stage.QTY));
                    view = inflater.inflate(R.layout.button_keyboard_qty, null, false);
                    stages.add(Stage.QTY);
                    view.setTag(Stage.QTY);
                } else if (col.equals("thickness")) {
                    ll.addView(createStageSeparator(Stage.THICKNESS));
                    view = inflater.inflate(R.layout.button_keyboard_thickness, null, false);
                    stages.add(Stage.THICKNESS);
                    view.setTag(Stage.THICKNESS);
                } else if (col.equals("width")) {
                    ll.addView(createStageSeparator(Stage.WIDTH));
                    view = inflater.inflate(R.layout.button_keyboard_width, null, false);
                    stages.add(Stage.WIDTH);
                    view.setTag(Stage.WIDTH);
                } else if (col.equals("diameter")) {
                    // For calcId 1 the logScale preference decides which diameters are asked for.
                    // newton asks small, middle and big; the listed end-diameter scales ask small;
                    // stn, huber, hoppus and midgirth ask middle; the last group asks small and
                    // big. The button opens the first of those. A scale not listed adds no
                    // diameter stage.
                    view = inflater.inflate(R.layout.button_keyboard_diameter, null, false);
                    view.setTag(Stage.DIAMETER);
                    if (calcId == 1) {
                        if (logScale.equals("newton")) {
                            view.setTag(Stage.D_SMALL);
                            stages.add(Stage.D_SMALL);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                            stages.add(Stage.D_MIDDLE);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                            stages.add(Stage.D_BIG);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                        } else if (logScale.equals("scribner")
                                || logScale.equals("doyle")
                                || logScale.equals("international")
                                || logScale.equals("vermont")
                                || logScale.equals("universal")
                                || logScale.equals("ontario")
                                || logScale.equals("roy")
                                || logScale.equals("jas")
                                || logScale.equals("sweden")
                                || logScale.equals("guo-biao")
                                || logScale.equals("gost2708")) {
                            view.setTag(Stage.D_SMALL);
                            stages.add(Stage.D_SMALL);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                        } else if (logScale.equalsIgnoreCase("stn")
                                || logScale.equals("huber")
                                || logScale.equals("hoppus")
                                || logScale.equals("midgirth")) {
                            view.setTag(Stage.D_MIDDLE);
                            stages.add(Stage.D_MIDDLE);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                        } else if (logScale.equalsIgnoreCase("alberta")
                                || logScale.equalsIgnoreCase("smalian")
                                || logScale.equalsIgnoreCase("brereton")
                                || logScale.equalsIgnoreCase("bc-firmwood")
                                || logScale.equalsIgnoreCase("ontario-cubic")) {
                            view.setTag(Stage.D_SMALL);
                            stages.add(Stage.D_SMALL);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                            stages.add(Stage.D_BIG);
                            ll.addView(createStageSeparator(Stage.DIAMETER));
                        }
                    }
                } else if (col.equals("length")) {
                    // Logs (calcId 1) and other calcs use different length button layouts.
                    view = inflater.inflate(
                            calcId == 1 ? R.layout.button_keyboard_length : R.layout.button_keyboard_length_timber,
                            null, false);
                    view.setTag(Stage.LENGTH);
                    stages.add(Stage.LENGTH);
                    ll.addView(createStageSeparator(Stage.LENGTH));
                } else if (col.equals("barcode")) {
                    view = inflater.inflate(R.layout.button_keyboard_barcode, null, false);
                    view.setTag(Stage.BARCODE);
                    stages.add(Stage.BARCODE);
                }
                if (view != null) {
                    stageViews.add(view);
                    view.setOnClickListener(buttonClickListener);
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            width,
                            height
                    ));
                    keyboardLayout.addView(view);
                }
            } while (cursor.moveToNext());
        }
        WoodsUtils.closeCursor(cursor);
        // RESULT always closes the stage list and gets its own strip.
        ll.addView(createStageSeparator(Stage.RESULT));
        stages.add(Stage.RESULT);
        listView = findViewById(R.id.lvRecords);
        // The header row is added before setAdapter, which older platform versions require for
        // ListView headers.
        listView.addHeaderView(ll);
        reloadCursor();
        recordAdapter = new RecorderCursorAdapter(this, this.cursor, true, stages, WoodsUtils.isNetworkAvailable(this));
        listView.setAdapter(recordAdapter);
        // Places the cursor on an existing row, e.g. one passed in by id or restored from saved
        // state.
        if (recordId != -1)
            moveCursorToRecord();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClicked(view);
        }
    };

    /**
     * Closes the previous cursor before opening a new one over the tally's rows, leaving out
     * action 3 rows.
     */
    private void reloadCursor() {
        WoodsUtils.closeCursor(cursor);
        cursor = null;
        cursor = app.getDatabase()
                .rawQuery("select * from " + currentTable() + " where tally_id=" + tallyId + " and action<>3", new String[]{});
        cursor.moveToFirst();
    }

    /**
     * Colored strip for the list header; weight 1 makes every strip share the width equally. The
     * diameter stages pass DIAMETER, so they share its color.
     */
    private View createStageSeparator(Stage stage) {
        LinearLayout view = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) WoodsUtils.dpToPx(this, getResources().getDimension(R.dimen.headerColorHeight))
        );
        params.weight = 1.0f;
        view.setLayoutParams(params);
        switch (stage) {
            case ASSORTMENT:
                view.setBackgroundResource(R.color.recorder_data_assortment);
                break;
            case BARCODE:
                view.setBackgroundResource(R.color.recorder_data_barcode);
                break;
            case DIAMETER:
                view.setBackgroundResource(R.color.recorder_data_diameter);
                break;
            case LENGTH:
                view.setBackgroundResource(R.color.recorder_data_length);
                break;
            case NOTES:
                view.setBackgroundResource(R.color.recorder_data_note);
                break;
            case QTY:
                view.setBackgroundResource(R.color.recorder_data_quantity);
                break;
            case SPECIES:
                view.setBackgroundResource(R.color.recorder_data_species);
                break;
            case THICKNESS:
                view.setBackgroundResource(R.color.recorder_data_thickness);
                break;
            case WIDTH:
                view.setBackgroundResource(R.color.recorder_data_width);
                break;
            case RESULT:
                view.setBackgroundResource(R.color.recorder_data_result);
                break;
        }
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by any path closes the tally and removes unconfirmed rows; a configuration change
        // (rotation) is no leaving, the recreated screen goes on with the same row. The finished
        // flag prevents a second run.
        if (!isChangingConfigurations())
            finishTally();
        // Releases the cursor and drops the view list and listeners once the screen is gone.
        WoodsUtils.closeCursor(cursor);
        stageViews.clear();
        stageViews = null;
        keypadListener = null;
        confirmListener = null;
    }

    /**
     * A new launch into the running screen reads its extras again, creates a row if none is set
     * and restarts at the first stage. The stages built by buildKeyboard are kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                readArguments(bundle);
        }
        if (recordId == -1)
            createRecord();
        stageIndex = 0;
        showStage(stages.get(stageIndex));
    }

    /**
     * The close button asks first; on OK it closes the tally, deleting unconfirmed rows, and
     * returns to tally selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.btnClose);
                builder.setMessage(getString(R.string.finish) + "?");
                builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishTally();
                        Intent intent = new Intent(RecorderActivity.this, SelectTallyActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // CANCEL
                    }
                });
                builder.create().show();
        }
    }

    /**
     * Opens the scanner restricted to 1D barcodes with a scan box derived from the screen size. On
     * a 1080 x 1920 screen SCAN_WIDTH is 1920 / 2.5 = 768 and SCAN_HEIGHT is 1080 / 2.5 = 432.
     */
    private void startBarcodeScan() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.addExtra("SCAN_WIDTH", (int) (height / 2.5));
        integrator.addExtra("SCAN_HEIGHT", (int) (width / 2.5));
        integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
    }

    /**
     * Kinds of input stage. The order here does not set the entry order; that comes from the
     * stages list.
     */
    public enum Stage {
        BARCODE, D_SMALL, D_MIDDLE, D_BIG, LENGTH, ASSORTMENT, QTY, SPECIES, NOTES, DIAMETER, RESULT, THICKNESS, WIDTH
    }

    /**
     * Walks the rows until the _id equals recordId. If no row matches, the cursor ends on the last
     * row, and with no rows it is not moved.
     */
    private void moveCursorToRecord() {
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if (cursor.getInt(cursor.getColumnIndex("_id")) == recordId)
                    break;
            }
        }
    }

    /**
     * Sums result over the tally's rows except action 3. Metric shows cubic metres; imperial
     * divides by 1000 and labels the figure MBF, so 2500 shows as 2.5.
     */
    private void updateTotalVolume() {
        Cursor totalCursor = app.getDatabase()
                .rawQuery("select sum(result) aa from " + currentTable() + " where tally_id=? and action!=?",
                        new String[]{tallyId + "", "3"});
        float total = totalCursor.moveToFirst() ? totalCursor.getFloat(totalCursor.getColumnIndex("aa")) : 0.0f;
        TextView text = findViewById(R.id.recorderTotalVolume);
        text.setText(getString(R.string.lblTotal) + ": " + decimalFormat.format(metricUnits ? total : total / 1000) + " " + getString(
                metricUnits ? R.string.m3 : R.string.lblMBF));
        WoodsUtils.closeCursor(totalCursor);
    }

}
