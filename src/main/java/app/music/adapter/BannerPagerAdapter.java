/*
 * Pager adapter for the Home banner strip. Each page is inflated on demand from item_banner,
 * filled with its Banner's picture and name, and added to the pager's container. The pager keys
 * pages by the view itself, which instantiateItem returns and destroyItem removes. Taps go to the
 * ApiClient given through setClickListener, which must be set before a page is tapped.
 */
package app.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.adapter.ImageLoader;

import com.jalriza.AbientSounds.R;
import com.jalriza.utils.ApiClient;

import java.util.ArrayList;

import app.remote.model.Banner;

/** The Home banner pager: a page per banner with its picture and title; a tap opens the banner. */
public class BannerPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<Banner> banners;
    /**
     * Not final: it is set after construction through setClickListener and is null until then.
     */
    private ApiClient clicks;

    public BannerPagerAdapter(Context context, ArrayList<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    /** clicks: HomeFragment's ApiClient; a tap reaches its banner branch with the page's position. */
    public void setClickListener(ApiClient clicks) {
        this.clicks = clicks;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key object, so identity is the whole match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching (false) because the page is added to the container explicitly
        // below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
        Banner banner = banners.get(position);
        ImageLoader.load(page.findViewById(R.id.iv_image), banner.getImage());
        ((TextView) page.findViewById(R.id.tv_title)).setText(banner.getName());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per page, so each page reports its own index into banners.
                clicks.performClick(position, context.getString(R.string.banner));
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
