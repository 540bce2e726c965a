/*
 * Supplies the pages of a paywall ViewPager whose page count and content depend on an integer mode
 * fixed at construction. Each page is a fresh inflation of one shared layout with an icon, a title
 * and two subtitles. instantiateItem fills those views for the mode and position, adds the page to
 * the container and returns the view itself as the page key. isViewFromObject and destroyItem rely
 * on that key being the view.
 */
package app.paywall.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zenlafen.gre.R;

public class PaywallModePagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Selects both getCount and the content branch in instantiateItem; it is never reassigned
     * after construction, so the page set stays stable for the pager.
     */
    private int mode;

    public PaywallModePagerAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // mode 1 shows three pages, modes 2 and 3 a single page, any other mode four
        switch (mode) {
            case 1:
                return 3;
            case 2:
            case 3:
                return 1;
        }
        return 4;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their own root view, so identity comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so casting and removing it undoes
        // the addView done there.
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Inflated with attachToRoot false so the layout params come from the container while the
        // view is attached only once, by addView below; attaching here as well would make that
        // addView fail, since the view would already have a parent.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pager_item_paywall, container, false);

        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView title = view.findViewById(R.id.textViewTitle);
        TextView subtitle1 = view.findViewById(R.id.textViewSubtitle1);
        TextView subtitle2 = view.findViewById(R.id.textViewSubtitle2);

        // mode 1 leaves the pages as inflated
        if(mode == 0) {
            // Positions 0 to 3 match the four pages getCount gives mode 0; for example, position 2
            // gets the personalized icon and strings.
            switch (position) {
                case 0:
                    imageIcon.setImageResource(R.drawable.paywall_ic_unlock);
                    title.setText(context.getResources().getString(R.string.unlock_premium));
                    subtitle1.setText(context.getResources().getString(R.string.unlock1));
                    subtitle2.setText(context.getResources().getString(R.string.unlock2));
                    break;
                case 1:
                    imageIcon.setImageResource(R.drawable.paywall_ic_strategies);
                    title.setText(context.getResources().getString(R.string.learn_the_strategies));
                    subtitle1.setText(context.getResources().getString(R.string.proven_strategies));
                    subtitle2.setText(context.getResources().getString(R.string.verbal_and));
                    break;
                case 2:
                    imageIcon.setImageResource(R.drawable.paywall_ic_personalized);
                    title.setText(context.getResources().getString(R.string.personalized));
                    subtitle1.setText(context.getResources().getString(R.string.personalized1));
                    subtitle2.setText(context.getResources().getString(R.string.personalized2));
                    break;
                case 3:
                    imageIcon.setImageResource(R.drawable.paywall_ic_tons);
                    title.setText(context.getResources().getString(R.string.tons));
                    subtitle1.setText(context.getResources().getString(R.string.tons1));
                    subtitle2.setText(context.getResources().getString(R.string.tons2));
                    break;
            }
        }else if(mode == 2) {
            // Modes 2 and 3 have one page each, so position is ignored and that single page always
            // gets these strings.
            imageIcon.setImageResource(R.drawable.paywall_ic_subscription_ended);
            title.setText(context.getResources().getString(R.string.your_subscription_has));
            subtitle1.setText(context.getResources().getString(R.string.select_an_option_1));
            subtitle2.setText(context.getResources().getString(R.string.select_an_option_2));
        }else if(mode == 3) {
            imageIcon.setImageResource(R.drawable.paywall_ic_unlock);
            title.setText(context.getResources().getString(R.string.download_course_content));
            subtitle1.setText(context.getResources().getString(R.string.click_the_button_1));
            subtitle2.setText(context.getResources().getString(R.string.click_the_button_2));
        }

        // The pager expects instantiateItem to add the page itself; the returned view is the key
        // later handed to isViewFromObject and destroyItem.
        container.addView(view);
        return view;
    }
}
