/*
 * Renders a question's answer area as Android views and tracks what the user picks. The
 * constructor makes one empty vertical layout per answer list. buildRows must run next: it fills
 * those layouts with tappable option rows (types 1, 2, 7), one text field (type 3) or a numerator
 * and denominator pair (type 6), and sets up optionViews and selectedIndices, which the other
 * methods read. Taps and text edits go through setSingleSelected, setMultipleSelected or
 * highlightSelection to restyle views, then report to the SelectionListener. showResult compares
 * that state with each Answer's isCorrectAnswer flag, colours the views and returns whether the
 * response was right; the locked flag makes the guarded methods do nothing or return fixed values.
 */
package app.belnofen;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.model.Answer;

import java.util.ArrayList;

import app.nav.listener.SelectionListener;
import katex.hourglass.in.mathlib.MathView;

/**
 * State lives in parallel lists indexed by (group, column); the View superclass supplies the
 * getResources calls used for every colour lookup.
 */
public class AnswerChoiceView extends View  {

    /**
     * The outer list is one answer group, shown in one row layout, and the inner list holds the
     * answers in it. Positions here match optionViews and the column numbers kept in
     * selectedIndices. For types 3 and 6 only the first group's answers are read.
     */
    ArrayList<ArrayList<Answer>> options;
    /**
     * Created once in the constructor, one per group, and reused by every buildRows call, which
     * empties each row before refilling it.
     */
    private ArrayList<LinearLayout> rows;
    /**
     * Parallel to options: optionViews.get(i).get(j) is the inflated view for answer j of group i.
     * For types 3 and 6 it holds a single list containing the single inflated input view. It stays
     * null until buildRows assigns it.
     */
    ArrayList<ArrayList<View>> optionViews;
    private Context context;
    // 1, 2 and 7: option lists; 3: short answer; 6: fraction answer
    int questionType;
    /**
     * boxStyle picks the left-aligned layout and box icons over the centred layout and circle
     * icons. multipleSelect lets any number of options per group be toggled, instead of one per
     * group.
     */
    boolean showIcons, boxStyle, multipleSelect;
    SelectionListener listener;

    /**
     * Android ColorMatrix in row-major 4x5 form: each output channel is its row dotted with (R, G,
     * B, A, 1), then clamped to 0–255. The first three rows add 255, so red, green and blue always
     * clamp to 255 while alpha passes through, and a filtered text layer draws every visible pixel
     * white. correctMatrix and incorrectMatrix below behave the same way.
     */
    float[] selectedMatrix = new float[] {
            0.1725f, 0, 0, 0, 255,
            0, 0.7725f, 0, 0, 255,
            0, 0, 1, 0, 255,
            0, 0, 0, 1, 0 };

    float[] correctMatrix = new float[] {
            0.2823f, 0, 0, 0, 255,
            0, 0.6705f, 0, 0, 255,
            0, 0, 0.3686f, 0, 255,
            0, 0, 0, 1, 0 };

    float[] incorrectMatrix = new float[] {
            0.7372f, 0, 0, 0, 255,
            0, 0.2235f, 0, 0, 255,
            0, 0, 0.0745f, 0, 255,
            0, 0, 0, 1, 0 };

    /**
     * Each colour row negates its channel and adds an offset. A black pixel (0) becomes the
     * offsets themselves (72, 171, 94), and a white pixel (255) clamps to 0; alpha is unchanged.
     */
    float[] missedMatrix = new float[] {
            -1, 0, 0, 0, 72,
            0, -1,  0, 0, 171,
            0, 0, -1, 0, 94,
            0, 0, 0, 1, 0 };

    /**
     * Indexed by the option's column within its group, so when letter icons are shown in
     * single-select mode a group may hold at most six options. selectedIcons below uses the same
     * positions.
     */
    int[] unselectedIcons = new int[] {
            R.drawable.a,
            R.drawable.b,
            R.drawable.c,
            R.drawable.d,
            R.drawable.e,
            R.drawable.f
    };

    int[] selectedIcons = new int[]{
            R.drawable.a_selected,
            R.drawable.b_selected,
            R.drawable.c_selected,
            R.drawable.d_selected,
            R.drawable.e_selected,
            R.drawable.f_selected
    };

    /**
     * One list per group of the column positions currently selected, in selection order; in
     * single-select mode each list holds zero or one entry. buildRows recreates it empty, for
     * types 1, 2 and 7 only.
     */
    ArrayList<ArrayList<Integer>> selectedIndices;
    /**
     * Kept in a field so showResult can detach it before writing text; otherwise setText would
     * fire afterTextChanged and report an edit the user never made.
     */
    TextWatcher textWatcher;
    /**
     * Set only by the two-argument constructor; when true, the guarded methods skip all view work.
     */
    boolean locked = false;
    /**
     * Text layers use a hardware layer on API levels above this value and a software layer at or
     * below it.
     */
    private int layerSdkThreshold = 19;

    /**
     * One empty vertical LinearLayout is made per option list; buildRows fills them and
     * returns them.
     */
    public AnswerChoiceView(Context c, ArrayList<ArrayList<Answer>> options, boolean showIcons, boolean boxStyle, boolean multipleSelect, int questionType) {
        super(c);
        this.context = c;
        this.options = options;
        this.rows = new ArrayList<>();
        // An empty options list gives no rows, and the type 3 and 6 branches of buildRows then
        // build nothing.
        for(int i = 0; i < this.options.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(c);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            this.rows.add(linearLayout);
        }
        this.showIcons = showIcons;
        this.boxStyle = boxStyle;
        this.multipleSelect = multipleSelect;
        this.questionType = questionType;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Only meaningful for types 3 and 6. It reads the typed text and returns the position j in the
     * first group of a correct answer whose formatted description equals it; for fractions the
     * text is numerator + "/" + denominator, so "3" and "4" give "3/4", and it stays empty unless
     * both parts are filled. A miss, a locked view or an empty options list yields 255. buildRows
     * must have run first, since optionViews is read.
     */
    public int getAnswerIndex() {
        if(!locked) {
            String answerStr = "";
            if(options.size() != 0) {
                if(questionType == 3) {
                    answerStr = ((EditText)optionViews.get(0).get(0).findViewById(R.id.editTextAnswer)).getText().toString().trim();
                } else if(questionType == 6) {
                    EditText editTextNumerator = optionViews.get(0).get(0).findViewById(R.id.editTextNumerator);
                    String numerator = editTextNumerator.getText().toString().trim();

                    EditText editTextDenominator = optionViews.get(0).get(0).findViewById(R.id.editTextDenominator);
                    String denominator = editTextDenominator.getText().toString().trim();

                    // Unlike getShortAnswer, slashes typed inside either part are kept here, so
                    // "1/" and "2" give "1//2".
                    if(numerator.length() > 0 && denominator.length() > 0)
                        answerStr = numerator + "/" + denominator;
                }

                for(int j = 0; j < options.get(0).size(); j++) {
                    if (options.get(0).get(j).isCorrectAnswer() && answerStr.equals(options.get(0).get(j).getFormattedDescription())) {
                        return j;
                    }
                }
                return 255;


            }
        }

        return 255;
    }

    /**
     * For option types, each option view loses its click listener and clickability. The MathView
     * listeners still forward taps to performClick on the option view, which then finds no
     * listener. Input types disable their text fields instead.
     */
    public void disableOptions() {
        if(!locked) {
            if (questionType == 1 || questionType == 2 || questionType == 7) {
                try {
                    for (int i = 0; i < optionViews.size(); i++) {
                        for (int j = 0; j < optionViews.get(i).size(); j++) {
                            optionViews.get(i).get(j).setOnClickListener(null);
                            optionViews.get(i).get(j).setClickable(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (questionType == 3) {
                optionViews.get(0).get(0).findViewById(R.id.editTextAnswer).setEnabled(false);
            } else if (questionType == 6) {
                optionViews.get(0).get(0).findViewById(R.id.editTextNumerator).setEnabled(false);
                optionViews.get(0).get(0).findViewById(R.id.editTextDenominator).setEnabled(false);
            }

        }
    }

    /**
     * pair.first is the group and pair.second the column; the result is true when that column is
     * in the group's selection list. showResult uses it to find correct answers the user left
     * unselected.
     */
    public boolean isSelected(Pair<Integer, Integer> pair){
        return selectedIndices.get(pair.first).contains(pair.second);
    }

    /**
     * For option types, answerIndex is an Answer ID, not a position. It is forwarded to the
     * selection methods, which look it up across all groups, so calling this toggles that option
     * just as a tap would. For type 3 the card turns white when clear is true (empty answer) and
     * the selected colour otherwise. Type 6 always uses the selected colour and ignores clear.
     * Both input types set the text white.
     */
    public void highlightSelection(int answerIndex, boolean clear) {
        if(!locked) {
            if (questionType == 1 || questionType == 2 || questionType == 7) {
                if (multipleSelect) {
                    setMultipleSelected(answerIndex);
                } else {
                    setSingleSelected(answerIndex);
                }
            } else if (questionType == 3) {
                EditText editText = optionViews.get(0).get(0).findViewById(R.id.editTextAnswer);
                CardView cardView = optionViews.get(0).get(0).findViewById(R.id.cardViewOptions);
                editText.setTextColor(getResources().getColor(R.color.white));
                cardView.setCardBackgroundColor(getResources().getColor(clear ? R.color.white : R.color.selected_answer_choice));
            } else if (questionType == 6) {
                EditText editTextNumerator = optionViews.get(0).get(0).findViewById(R.id.editTextNumerator);
                EditText editTextDenominator = optionViews.get(0).get(0).findViewById(R.id.editTextDenominator);
                CardView cardView = optionViews.get(0).get(0).findViewById(R.id.cardViewOptions);
                editTextNumerator.setTextColor(getResources().getColor(R.color.white));
                editTextDenominator.setTextColor(getResources().getColor(R.color.white));
                cardView.setCardBackgroundColor(getResources().getColor(R.color.selected_answer_choice));
            }
        }
    }

    /**
     * For option types, the result is true only when every selected option is correct and every
     * correct option is selected; answerValue and isViewOnlyResult are not used there. Example:
     * with the only correct answer at (0,1) and a selection of (0,1) and (0,2), (0,1) is styled
     * correct, (0,2) incorrect, and the method returns false. For types 3 and 6, answerValue is
     * compared with the first group's correct descriptions. A locked view or any other type
     * returns true; types 3 and 6 with no options return false.
     */
    public boolean showResult(String answerValue, boolean isViewOnlyResult) {
        if(!locked) {

            if (questionType == 1 || questionType == 2 || questionType == 7) {
                ArrayList<Pair<Integer, Integer>> correctIndices = new ArrayList<>();
                // Getting Correct Indices
                for (int i = 0; i < options.size(); i++) {
                    for (int j = 0; j < options.get(i).size(); j++) {
                        if (options.get(i).get(j).isCorrectAnswer()) {
                            correctIndices.add(new Pair<>(i, j));
                        }
                    }
                }

                boolean isCorrect = true;

                // Highlighting Correct Indices
                for (int i = 0; i < selectedIndices.size(); i++) {
                    for (int j = 0; j < selectedIndices.get(i).size(); j++) {
                        int index = selectedIndices.get(i).get(j);

                        // Pair equality compares both members with equals, so a freshly built Pair
                        // holding the same boxed Integers matches an entry in correctIndices.
                        if (correctIndices.contains(new Pair<>(i, index))) {

                            ImageView imageView = optionViews.get(i).get(index).findViewById(R.id.imageViewOption);
                            if (boxStyle) {
                                if (multipleSelect) {
                                    imageView.setImageResource(R.drawable.answer_choice_correct_selected_box);
                                } else {
                                    imageView.setImageResource(R.drawable.correct_selected);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.answer_choice_correct_selected_circle);
                            }

                            MathView textView = optionViews.get(i).get(index).findViewById(R.id.textviewOption);
                            Paint paint = new Paint();
                            // Filtering the MathView's layer paint with correctMatrix draws its
                            // content white over the correct-answer background set just after.
                            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(correctMatrix);
                            paint.setColorFilter(filter);
                            textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, paint);

                            RelativeLayout relativeLayoutOption = optionViews.get(i).get(index).findViewById(R.id.relativeLayoutOption);
                            relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.correct_answer));
                        } else {
                            ImageView imageView = optionViews.get(i).get(index).findViewById(R.id.imageViewOption);
                            if (boxStyle) {
                                if (multipleSelect) {
                                    imageView.setImageResource(R.drawable.answer_choice_incorrect_selected_box);
                                } else {
                                    imageView.setImageResource(R.drawable.incorrect_selected);
                                }
                            } else {
                                imageView.setImageResource(R.drawable.answer_choice_incorrect_selected_circle);
                            }

                            isCorrect = false;

                            MathView textView = optionViews.get(i).get(index).findViewById(R.id.textviewOption);


                            Paint paint = new Paint();
                            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(incorrectMatrix);
                            paint.setColorFilter(filter);
                            textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, paint);


                            RelativeLayout relativeLayoutOption = optionViews.get(i).get(index).findViewById(R.id.relativeLayoutOption);
                            relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.incorrect_answer));
                        }
                    }
                }

                // Highlighting Missed Indices
                for (int i = 0; i < correctIndices.size(); i++) {
                    if (!isSelected(correctIndices.get(i))) {

                        isCorrect = false;

                        ImageView imageView = optionViews.get(correctIndices.get(i).first).get(correctIndices.get(i).second).findViewById(R.id.imageViewOption);
                        if (boxStyle) {
                            if (multipleSelect) {
                                imageView.setImageResource(R.drawable.answer_choice_correct_box);
                            } else {
                                imageView.setImageResource(R.drawable.correct);
                            }
                        } else {
                            imageView.setImageResource(R.drawable.answer_choice_correct_circle);
                        }
                        MathView textView = optionViews.get(correctIndices.get(i).first).get(correctIndices.get(i).second).findViewById(R.id.textviewOption);
                        Paint paint = new Paint();
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(missedMatrix);
                        paint.setColorFilter(filter);
                        textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, paint);
                    }
                }
                return isCorrect;
            } else if (questionType == 3 || questionType == 6) {

                if(options.size() != 0) {
                    String answerString = "";

                    boolean isCorrect = false;
                    // Every correct answer in the first group is checked, so any one of several
                    // accepted descriptions marks the response right. answerString ends as the
                    // description of the last correct answer, which is what view-only mode
                    // displays.
                    for (int j = 0; j < options.get(0).size(); j++) {
                        if (options.get(0).get(j).isCorrectAnswer()) {
                            answerString = options.get(0).get(j).getFormattedDescription();
                            if (answerValue.equals(answerString)) {
                                isCorrect = true;
                            }
                        }
                    }

                    // In view-only mode the card keeps its colour and only the text changes.
                    if (!isViewOnlyResult) {
                        CardView cardView = optionViews.get(0).get(0).findViewById(R.id.cardViewOptions);
                        cardView.setCardBackgroundColor(getResources().getColor(isCorrect ? R.color.correct_answer : R.color.incorrect_answer));
                    }

                    if (questionType == 3) {
                        // Change Answer Text To Correct Answer when only viewing the result
                        EditText editText = optionViews.get(0).get(0).findViewById(R.id.editTextAnswer);
                        // Removing the watcher first stops setText from firing afterTextChanged,
                        // which would re-highlight the card and call the listener with the
                        // displayed text.
                        editText.removeTextChangedListener(textWatcher);
                        editText.setText(isViewOnlyResult ? answerString : answerValue);
                        editText.setTextColor(isViewOnlyResult ? getResources().getColor(R.color.correct_answer) : getResources().getColor(R.color.white));
                    } else {

                        EditText editTextNumerator = optionViews.get(0).get(0).findViewById(R.id.editTextNumerator);
                        EditText editTextDenominator = optionViews.get(0).get(0).findViewById(R.id.editTextDenominator);

                        editTextNumerator.removeTextChangedListener(textWatcher);
                        editTextNumerator.setTextColor(isViewOnlyResult ? getResources().getColor(R.color.correct_answer) : getResources().getColor(R.color.white));

                        editTextDenominator.removeTextChangedListener(textWatcher);
                        editTextDenominator.setTextColor(isViewOnlyResult ? getResources().getColor(R.color.correct_answer) : getResources().getColor(R.color.white));

                        // The limit of 2 keeps any later slashes in the denominator: "3/4" gives
                        // "3" and "4", "5" gives "5" and an empty denominator, and "1/2/3" gives
                        // "1" and "2/3".
                        String[] splitString = isViewOnlyResult? answerString.split("/", 2) : answerValue.split("/", 2);
                        editTextNumerator.setText(splitString.length != 0 ? splitString[0] : "");
                        editTextDenominator.setText(splitString.length == 2 ? splitString[1] : "");
                    }

                    return isCorrect;

                }
                return false;
            }

        }
        return true;
    }

    /**
     * For type 3, returns the trimmed typed answer. For type 6, returns "numerator/denominator"
     * after removing slashes from each part ("1/" and "2" give "1/2"), and an empty string unless
     * both parts are filled. Other types and a locked view give an empty string.
     * ShortAnswerWatcher passes this value to the listener.
     */
    public String getShortAnswer() {
        if(!locked) {
            String answerString = "";
            if (questionType == 3) {
                answerString = ((EditText) optionViews.get(0).get(0).findViewById(R.id.editTextAnswer)).getText().toString().trim();
            } else if (questionType == 6) {
                EditText editTextNumerator = optionViews.get(0).get(0).findViewById(R.id.editTextNumerator);
                String numerator = editTextNumerator.getText().toString().trim();

                EditText editTextDenominator = optionViews.get(0).get(0).findViewById(R.id.editTextDenominator);
                String denominator = editTextDenominator.getText().toString().trim();

                if (numerator.length() > 0 && denominator.length() > 0) {
                    answerString = numerator.replace("/", "") + "/" + denominator.replace("/", "");
                }
            }

            return answerString;

        }
        return "";
    }

    /**
     * Must run before any method that touches optionViews or selectedIndices; running it again
     * resets every selection. It returns the same LinearLayout objects each time, and the caller
     * places them, since nothing here adds them to this view.
     */
    public ArrayList<LinearLayout> buildRows() {

        if (questionType == 1 || questionType == 2 || questionType == 7) {
            optionViews = new ArrayList<>();
            // Fresh empty selection lists, one per group, so a rebuild clears earlier selections
            // in state. The views are reinflated below, so their styling resets too.
            selectedIndices = new ArrayList<>();

            for (int i = 0; i < options.size(); i++) {
                selectedIndices.add(new ArrayList<Integer>());
            }

            for (int i = 0; i < options.size(); i++) {
                // Emptying the row first lets the same layout be refilled without stacking
                // duplicate options.
                rows.get(i).removeAllViews();

                ArrayList<View> subOptionViews = new ArrayList<>();

                for (int j = 0; j < options.get(i).size(); j++) {

                    LayoutInflater inflater = (LayoutInflater)
                            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent, so the XML root's layout attributes are not applied
                    // against a parent here.
                    View optionView = inflater.inflate(boxStyle ? R.layout.layout_question_option: R.layout.layout_question_option_center , null);


                    ImageView imageView = optionView.findViewById(R.id.imageViewOption);
                    final MathView textView = optionView.findViewById(R.id.textviewOption);
                    RelativeLayout relativeLayoutOption = optionView.findViewById(R.id.relativeLayoutOption);

                    textView.setTextSize(16);
                    textView.setSoundEffectsEnabled(false);

                    // Taps on the MathView are passed to the option view's own click listener, so
                    // touching the text selects the option just as touching the row does.
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                optionView.performClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Set Text Data
                    if (boxStyle) {
                        textView.setDisplayText(options.get(i).get(j).getFormattedDescription());
                    } else {
                        textView.setDisplayText("<center>" + options.get(i).get(j).getFormattedDescription() + "</center>");
                    }

                    relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.white));

                    // Set Icons
                    if (showIcons) {
                        if (multipleSelect) {
                            imageView.setImageResource(R.drawable.checkbox);
                        } else {
                            imageView.setImageResource(unselectedIcons[j]);
                        }
                    }

                    // Final copies of the loop variables, captured by the click listener below.
                    final int optionIndex = j;
                    final int row = i;
                    optionView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The selection methods receive the answer ID, not (row, column). They
                            // scan all groups and keep the last match, so IDs must be unique
                            // across groups for the tap to reach this option.
                            int selectedID = options.get(row).get(optionIndex).getAnswerID();

                            if (multipleSelect) {
                                setMultipleSelected(options.get(row).get(optionIndex).getAnswerID());
                            } else {
                                setSingleSelected(options.get(row).get(optionIndex).getAnswerID());
                            }

                            // The listener gets the ID, the group index, the mode and an empty
                            // text argument; edits in types 3 and 6 pass the typed answer in that
                            // slot instead.
                            if (listener != null)
                                listener.onSelectionChanged(selectedID, row, multipleSelect, "");
                        }
                    });

                    // Only the last option in each group hides its blankView.
                    if (j == (options.get(i).size() - 1)) {
                        View blankView = optionView.findViewById(R.id.blankView);
                        blankView.setVisibility(GONE);
                    }

                    subOptionViews.add(optionView);

                    rows.get(i).addView(optionView);
                }
                optionViews.add(subOptionViews);
            }
        } else if (questionType == 3) {
            // With an empty options list nothing is built, optionViews keeps its previous value
            // and an empty rows list is returned.
            if(options.size() != 0) {
                optionViews = new ArrayList<>();
                ArrayList<View> subOptionViews = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View optionView = inflater.inflate(R.layout.layout_question_short_answer, null);
                EditText editText = optionView.findViewById(R.id.editTextAnswer);

                // One new watcher per build, stored in the field so showResult can remove it; for
                // type 6 the same instance watches both fields.
                this.textWatcher = new ShortAnswerWatcher();
                editText.setOnFocusChangeListener(new FocusHideListener());
                editText.addTextChangedListener(this.textWatcher);

                subOptionViews.add(optionView);
                optionViews.add(subOptionViews);
                // Only the first row is used here; any other groups' rows are left as they were.
                rows.get(0).removeAllViews();
                rows.get(0).addView(optionView);
            }
        } else if (questionType == 6) {
            if(options.size() != 0) {
                optionViews = new ArrayList<>();
                ArrayList<View> subOptionViews = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View optionView = inflater.inflate(R.layout.layout_question_short_answer_fraction, null);
                EditText editTextNumerator = optionView.findViewById(R.id.editTextNumerator);
                EditText editTextDenominator = optionView.findViewById(R.id.editTextDenominator);

                this.textWatcher = new ShortAnswerWatcher();
                editTextNumerator.setOnFocusChangeListener(new FocusHideListener());
                editTextDenominator.setOnFocusChangeListener(new FocusHideListener());

                editTextNumerator.addTextChangedListener(this.textWatcher);
                editTextDenominator.addTextChangedListener(this.textWatcher);

                subOptionViews.add(optionView);
                optionViews.add(subOptionViews);
                rows.get(0).removeAllViews();
                rows.get(0).addView(optionView);
            }
        }
        return rows;
    }

    /**
     * Toggles one option in multi-select mode. index is an Answer ID: the scan records the last
     * (group, column) whose ID matches, and with no match nothing happens. If that column is
     * already in its group's list it is deselected; otherwise it is selected and appended. Other
     * options and groups are untouched.
     */
    public void setMultipleSelected(int index) {
        Pair<Integer, Integer> selectedIndex = null;

        // Getting Row and Col Indices
        for (int i = 0; i < options.size(); i++) {
            for (int j = 0; j < options.get(i).size(); j++) {
                if (options.get(i).get(j).getAnswerID() == index) {
                    selectedIndex = new Pair<>(i, j);
                }
            }
        }

        if (selectedIndex != null && selectedIndex.first != null) {
            if (selectedIndices.get(selectedIndex.first) != null && selectedIndices.get(selectedIndex.first).contains(selectedIndex.second)) {
                // Remove Selection
                RelativeLayout relativeLayoutOption = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.relativeLayoutOption);
                relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.white));

                MathView textView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.textviewOption);
                // A null paint removes the colour filter applied when the option was selected.
                textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

                // The entry is found with indexOf and removed by int position; the column value
                // itself is an Integer, so passing it would resolve to remove(Object).
                int indexOfSelected = selectedIndices.get(selectedIndex.first).indexOf(selectedIndex.second);
                selectedIndices.get(selectedIndex.first).remove(indexOfSelected);

                ImageView imageView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.imageViewOption);
                if (showIcons) {
                    if (multipleSelect) {
                        imageView.setImageResource(R.drawable.checkbox);
                    } else {
                        imageView.setImageResource(unselectedIcons[selectedIndex.second]);
                    }
                }
            } else {
                // Select
                MathView textView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.textviewOption);
                Paint paint = new Paint();
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(selectedMatrix);
                paint.setColorFilter(filter);
                textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, paint);

                RelativeLayout relativeLayoutOption = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.relativeLayoutOption);
                relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.selected_answer_choice));

                ImageView imageView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.imageViewOption);
                if (showIcons) {
                    if (multipleSelect) {
                        imageView.setImageResource(R.drawable.checkbox_selected);
                    } else {
                        imageView.setImageResource(selectedIcons[selectedIndex.second]);
                    }
                }

                selectedIndices.get(selectedIndex.first).add(selectedIndex.second);
            }
        }
    }

    /**
     * Selects one option in its group, replacing that group's earlier pick; other groups keep
     * theirs. index is an Answer ID that must match some answer, since selectedIndex is used below
     * without a null check. Tapping the selected option clears it. Example: with column 2
     * selected, a tap on column 2 clears it and, as prevSelectedCol equals 2, selects nothing; a
     * tap on column 1 clears 2 and selects 1.
     */
    public void setSingleSelected(int index) {
        Pair<Integer, Integer> selectedIndex = null;

        // Getting Row and Col Indices
        for (int i = 0; i < options.size(); i++) {
            for (int j = 0; j < options.get(i).size(); j++) {
                if (options.get(i).get(j).getAnswerID() == index) {
                    selectedIndex = new Pair<>(i, j);
                }
            }
        }
        int prevSelectedCol = -1;

        if (!selectedIndices.get(selectedIndex.first).isEmpty()) {
            // Remove Previous Selection
            int prevSelectedRow = selectedIndex.first;
            // In single-select mode the group's list holds at most one entry, so position 0 is the
            // previous pick.
            prevSelectedCol = selectedIndices.get(prevSelectedRow).get(0);

            RelativeLayout relativeLayoutOption = optionViews.get(prevSelectedRow).get(prevSelectedCol).findViewById(R.id.relativeLayoutOption);
            relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.white));

            MathView textView = optionViews.get(prevSelectedRow).get(prevSelectedCol).findViewById(R.id.textviewOption);
            textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

            ImageView imageView = optionViews.get(prevSelectedRow).get(prevSelectedCol).findViewById(R.id.imageViewOption);
            if (showIcons) {
                if (multipleSelect) {
                    imageView.setImageResource(R.drawable.checkbox);
                } else {
                    imageView.setImageResource(unselectedIcons[prevSelectedCol]);
                }
            }

            selectedIndices.get(prevSelectedRow).remove(0);

        }


        // The Integer column is unboxed here, so this is a value comparison with the previous
        // column; -1 means nothing was selected before.
        if (prevSelectedCol != selectedIndex.second) {
            // Select
            MathView textView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.textviewOption);
            Paint paint = new Paint();
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(selectedMatrix);
            paint.setColorFilter(filter);
            textView.setLayerType(Build.VERSION.SDK_INT > layerSdkThreshold ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, paint);


            RelativeLayout relativeLayoutOption = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.relativeLayoutOption);
            relativeLayoutOption.setBackgroundColor(getResources().getColor(R.color.selected_answer_choice));

            ImageView imageView = optionViews.get(selectedIndex.first).get(selectedIndex.second).findViewById(R.id.imageViewOption);
            if (showIcons) {
                if (multipleSelect) {
                    imageView.setImageResource(R.drawable.checkbox_selected);
                } else {
                    imageView.setImageResource(selectedIcons[selectedIndex.second]);
                }
            }

            selectedIndices.get(selectedIndex.first).add(selectedIndex.second);
        }

    }

    /**
     * Builds a locked instance with no options, rows or views. Here getAnswerIndex returns 255,
     * showResult returns true and getShortAnswer returns an empty string, while disableOptions and
     * highlightSelection do nothing.
     */
    public AnswerChoiceView(Context c, boolean locked) {
        super(c);
        this.locked = locked;
    }

    /**
     * Attached to the input fields. After each edit it reads the combined answer, highlights the
     * card (white when the answer is empty, type 3 only) and reports the first answer's ID, group
     * 0, single-select and the answer text. listener is used without a null check, so setListener
     * must be called before the user types.
     */
    private class ShortAnswerWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String answer = getShortAnswer();
            highlightSelection(options.get(0).get(0).getAnswerID(), answer.isEmpty());
            listener.onSelectionChanged(options.get(0).get(0).getAnswerID(), 0, false, answer);
        }
    }

    /**
     * Hides the soft keyboard from the field's window when an input field loses focus; gaining
     * focus does nothing here.
     */
    private class FocusHideListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

}
