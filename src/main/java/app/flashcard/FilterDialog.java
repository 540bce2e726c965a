/*
 * Shows a dialog with six filter rows (all, new, don't know, somewhat know, mastered, starred),
 * each with a count passed in by the caller and a selection icon. The constructor copies the
 * caller's flags and counts into fields. onCreate then inflates the layout, paints the rows
 * through refreshViews and wires up the click handlers. Each click flips flags held only in this
 * dialog, repaints, and sends a fixed position number to the PositionListener; the listener gets
 * only that number, never the flag values. Call setListener before the user can tap a row, because
 * every handler calls listener directly.
 */
package app.flashcard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.nav.listener.PositionListener;

import com.zenlafen.gre.R;

import java.util.Locale;

public class FilterDialog extends Dialog {
    private Context context;
    /**
     * These are the dialog's own copies. Toggling them does not change any view model; the caller
     * must follow the position numbers sent to the listener.
     */
    private boolean newCards = false, dontKnow = false, somewhatKnow = false, starred = false, mastered = false;
    /**
     * Counts are only displayed and are not recomputed when the flags change.
     */
    private int newCount = 0, somewhatKnowCount = 0, masteredCount = 0, totalCount = 0, dontKnowCount = 0, starredCount=0;
    private PositionListener listener;


    public void setListener(PositionListener listener){

      this.listener= listener;
    }

    /**
     * Flags arrive as newCards, dontKnow, somewhatKnow, mastered, starred, and counts as total,
     * new, dontKnow, somewhat, mastered, starred. The values have the same types, so a caller that
     * swaps two of them still compiles.
     */
    public FilterDialog(Context context, boolean newCards, boolean dontKnow, boolean somewhatKnow, boolean mastered, boolean starred,
                        int totalCount, int newCount, int dontKnowCount, int somewhatKnowCount, int masteredCount, int starredCount) {
        super(context);
        this.context=context;
        this.newCards = newCards;
        this.mastered = mastered;
        this.somewhatKnow = somewhatKnow;
        this.dontKnow = dontKnow;
        this.starred = starred;
        this.newCount = newCount;
        this.somewhatKnowCount = somewhatKnowCount;
        this.masteredCount = masteredCount;
        this.totalCount = totalCount;
        this.dontKnowCount = dontKnowCount;
        this.starredCount = starredCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogue_filter);

        // refreshViews looks up views from the layout, so it has to run after setContentView.
        refreshViews();
        setupClickListeners();
    }

    private void setupClickListeners() {

        // The All row switches the four status flags as a group. If all four are on, they all turn
        // off; otherwise they all turn on. For example, with only new and mastered on, a tap turns
        // all four on. Starred is not affected.
        findViewById(R.id.filterAllCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mastered && somewhatKnow && dontKnow && newCards) {
                    dontKnow = false;
                    mastered = false;
                    somewhatKnow = false;
                    newCards = false;
                } else {
                    dontKnow = true;
                    mastered = true;
                    somewhatKnow = true;
                    newCards = true;
                }

                refreshViews();
                // Position numbers sent to the listener: 0 All, 1 new, 2 don't know, 3 somewhat
                // know, 4 mastered, 5 starred. They are sent after the flag changes, so the
                // receiver must apply the same toggle itself.
                listener.onPositionSelected(0);
            }
        });
        findViewById(R.id.filterDontKnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontKnow = !dontKnow;
                refreshViews();
                listener.onPositionSelected(2);
            }
        });
        findViewById(R.id.filterMastered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mastered = !mastered;
                refreshViews();
                listener.onPositionSelected(4);
            }
        });
        findViewById(R.id.filterNewCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCards = !newCards;
                refreshViews();
                listener.onPositionSelected(1);
            }
        });
        findViewById(R.id.filterSomewhatKnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                somewhatKnow = !somewhatKnow;
                refreshViews();
                listener.onPositionSelected(3);
            }
        });
        findViewById(R.id.filterStarred).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starred = !starred;
                refreshViews();
                listener.onPositionSelected(5);
            }
        });

        // A tap on this layout acts as a back press, which by default cancels the dialog.
        findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterDialog.this.onBackPressed();
            }
        });
    }

    /**
     * Looks up every view again on each call, writes the counts, and then colours the rows. Labels
     * textV2 to textV6 are new, don't know, somewhat, mastered and starred, and radioIcon1 to
     * radioIcon6 are All, new, don't know, somewhat, mastered and starred.
     */
    private void refreshViews() {
        TextView textV2, textV3, textV4, textV5, textV6;
        ImageView radioIcon1, radioIcon2, radioIcon3, radioIcon4, radioIcon5, radioIcon6;
        TextView txtV2, txtV3, txtV4, txtV5, txtV1, txtV6;

        textV2 = findViewById(R.id.textView2);
        textV3 = findViewById(R.id.textView3);
        textV4 = findViewById(R.id.textView4);
        textV5 = findViewById(R.id.textView5);
        textV6 = findViewById(R.id.textView6);

        radioIcon1 = findViewById(R.id.radioIcon1);
        radioIcon2 = findViewById(R.id.radioIcon2);
        radioIcon3 = findViewById(R.id.radioIcon3);
        radioIcon4 = findViewById(R.id.radioIcon4);
        radioIcon5 = findViewById(R.id.radioIcon5);
        radioIcon6 = findViewById(R.id.radioIcon6);

        txtV2 = findViewById(R.id.txtV2);
        txtV3 = findViewById(R.id.txtV3);
        txtV4 = findViewById(R.id.txtV4);
        txtV5 = findViewById(R.id.txtV5);
        txtV1 = findViewById(R.id.txtV1);
        txtV6 = findViewById(R.id.txtV6);

        // Counts are formatted with the default locale, so digits follow the device's number
        // format. The views map to these counts: txtV1 all cards, txtV2 new, txtV3 don't know,
        // txtV4 somewhat, txtV5 mastered, txtV6 starred.
        txtV2.setText(String.format(Locale.getDefault(), "%d", newCount));
        txtV1.setText(String.format(Locale.getDefault(), "%d", totalCount));
        txtV4.setText(String.format(Locale.getDefault(), "%d", somewhatKnowCount));
        txtV5.setText(String.format(Locale.getDefault(), "%d", masteredCount));
        txtV3.setText(String.format(Locale.getDefault(), "%d", dontKnowCount));
        txtV6.setText(String.format(Locale.getDefault(), "%d", starredCount));

        //first selector region

        if (mastered && somewhatKnow && dontKnow && newCards) {
            textV2.setTextColor(context.getResources().getColor(R.color.black));
            textV3.setTextColor(context.getResources().getColor(R.color.black));
            textV4.setTextColor(context.getResources().getColor(R.color.black));
            textV5.setTextColor(context.getResources().getColor(R.color.black));
            radioIcon1.setImageResource(R.drawable.card_filter_radio_selected);
            radioIcon2.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon3.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon4.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon5.setImageResource(R.drawable.card_filter_radio_sub_selected);

        } else {
            // The All icon only shows selected when all four flags are on, which matches the
            // condition the All click handler tests.
            radioIcon1.setImageResource(R.drawable.card_filter_radio_deslected);
            if (dontKnow) {
                textV3.setTextColor(context.getResources().getColor(R.color.black));
                radioIcon3.setImageResource(R.drawable.card_filter_radio_sub_selected);
            } else {
                textV3.setTextColor(context.getResources().getColor(R.color.myButtonCustomColor));
                // A colour resource is loaded as the image, so the icon area takes on the
                // transparent colour and the mark disappears.
                radioIcon3.setImageResource(R.color.transparent);
            }
            if (somewhatKnow) {
                textV4.setTextColor(context.getResources().getColor(R.color.black));
                radioIcon4.setImageResource(R.drawable.card_filter_radio_sub_selected);
            } else {
                textV4.setTextColor(context.getResources().getColor(R.color.myButtonCustomColor));
                radioIcon4.setImageResource(R.color.transparent);
            }
            if (mastered) {
                textV5.setTextColor(context.getResources().getColor(R.color.black));
                radioIcon5.setImageResource(R.drawable.card_filter_radio_sub_selected);
            } else {
                textV5.setTextColor(context.getResources().getColor(R.color.myButtonCustomColor));
                radioIcon5.setImageResource(R.color.transparent);
            }
            if (newCards) {
                textV2.setTextColor(context.getResources().getColor(R.color.black));
                radioIcon2.setImageResource(R.drawable.card_filter_radio_sub_selected);
            } else {
                textV2.setTextColor(context.getResources().getColor(R.color.myButtonCustomColor));
                radioIcon2.setImageResource(R.color.transparent);
            }
        }

        //second selector region
        if (starred) {
            // The starred row does not depend on the status group and uses the full selected and
            // deselected icons instead of the sub-row icons.
            textV6.setTextColor(context.getResources().getColor(R.color.black));
            radioIcon6.setImageResource(R.drawable.card_filter_radio_selected);
        } else {
            textV6.setTextColor(context.getResources().getColor(R.color.myButtonCustomColor));
            radioIcon6.setImageResource(R.drawable.card_filter_radio_deslected);
        }
    }
}
