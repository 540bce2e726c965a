/*
 * Supplies three fixed paywall pages to a ViewPager, each inflated from the same layout and filled
 * with an icon, a title and two subtitles chosen by position. The page's root view doubles as the
 * key object, so isViewFromObject compares by identity and destroyItem removes that same view.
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

public class PaywallPagerAdapter extends PagerAdapter {

    private Context context;

    public PaywallPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Three pages, matching cases 0 to 2 in instantiateItem; a position without a case keeps
        // the layout as inflated.
        return 3;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Not attached here because addView below attaches it; doing both would give the view two
        // parents.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pager_item_paywall, container, false);

        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        TextView title = view.findViewById(R.id.textViewTitle);
        TextView subtitle1 = view.findViewById(R.id.textViewSubtitle1);
        TextView subtitle2 = view.findViewById(R.id.textViewSubtitle2);

        // The same three pages that mode 0 of PaywallModePagerAdapter shows at positions 1 to 3,
        // shifted down by one.
        switch (position) {
            case 0:
                imageIcon.setImageResource(R.drawable.paywall_ic_strategies);
                title.setText(context.getResources().getString(R.string.learn_the_strategies));
                subtitle1.setText(context.getResources().getString(R.string.proven_strategies));
                subtitle2.setText(context.getResources().getString(R.string.verbal_and));
                break;
            case 1:
                imageIcon.setImageResource(R.drawable.paywall_ic_personalized);
                title.setText(context.getResources().getString(R.string.personalized));
                subtitle1.setText(context.getResources().getString(R.string.personalized1));
                subtitle2.setText(context.getResources().getString(R.string.personalized2));
                break;
            case 2:
                imageIcon.setImageResource(R.drawable.paywall_ic_tons);
                title.setText(context.getResources().getString(R.string.tons));
                subtitle1.setText(context.getResources().getString(R.string.tons1));
                subtitle2.setText(context.getResources().getString(R.string.tons2));
                break;
        }

        // Adding the page here is part of the PagerAdapter contract; the returned view is the key
        // destroyItem later removes.
        container.addView(view);
        return view;
    }
}
