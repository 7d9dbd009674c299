/*
 * Supplies the ViewPager pages for the account chooser. Phones get one page per account; tablets
 * get pages that each lay out up to six accounts in a row with a computed item width. Each account
 * view shows the name and an avatar picked from the last segment of its avatar URL, and reports
 * taps with the account index to the listener. All pages are rebuilt whenever the data set
 * changes.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LoginPagerAdapter extends PagerAdapter {

    /**
     * Accounts per tablet page; it drives the page count, the row slice and the item width.
     */
    private static final int MAX_VISIBLE_ACCOUNTS = 6;
    private final Context _context;
    private final PagerItemSelected listener;
    private final int recommendedPadding;
    private final int accountsMargin;
    private final boolean isTablet;
    private final int tabletAccountWidth;
    private int pageCount;
    private List<UserAccountObject> accounts;
    /**
     * Keys are compared with the last path segment of the avatar URL. Any other value gets the default avatar.
     */
    private static final Map<String, Integer> avatars = new HashMap<String, Integer>() {{
        put("6", R.drawable.log_in_avatar_01);
        put("2", R.drawable.log_in_avatar_02);
        put("8", R.drawable.log_in_avatar_03);
        put("4", R.drawable.log_in_avatar_04);
    }};

    public LoginPagerAdapter(Context context, List<UserAccountObject> accounts, PagerItemSelected listener) {
        _context = context;
        this.accounts = accounts;
        this.listener = listener;
        Resources resources = _context.getResources();
        isTablet = resources.getBoolean(R.bool.tablet);
        recommendedPadding = resources.getDimensionPixelSize(R.dimen.recommended_padding);
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        accountsMargin = resources.getDimensionPixelSize(R.dimen.accounts_margin);
        // Splits the screen width minus side padding and both margins of six items into six equal
        // widths, e.g. 1920 px, 32 px padding and 8 px margins give (1920 - 64 - 96) / 6 = 293 px.
        tabletAccountWidth = (displayWidth - recommendedPadding * 2 - accountsMargin * MAX_VISIBLE_ACCOUNTS * 2) / MAX_VISIBLE_ACCOUNTS;
        calculatePages(accounts);
    }

    private void calculatePages(List<UserAccountObject> accounts) {
        if (isTablet) {
            // On tablets this is a ceiling division, e.g. 7 accounts give 1 + 1 = 2 pages and 12
            // give 2; phones get one page per account.
            int plusOne = accounts.size() % MAX_VISIBLE_ACCOUNTS == 0 ? 0 : 1;
            pageCount = accounts.size() / MAX_VISIBLE_ACCOUNTS + plusOne;
        } else {
            pageCount = accounts.size();
        }
    }

    public void setAccounts(@NonNull List<UserAccountObject> accounts) {
        // Takes its own copy and recomputes pageCount; callers still need notifyDataSetChanged to
        // redraw.
        this.accounts = new ItvList<>(accounts);
        calculatePages(this.accounts);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toBeAdded;
        if (isTablet) {
            toBeAdded = createAccountGrid(position, inflater);
        } else {
            toBeAdded = createAccountView(parent, position, inflater);
        }
        // The tag marks views built here with their position.
        toBeAdded.setTag(position);
        parent.addView(toBeAdded);
        return toBeAdded;
    }

    private View createAccountGrid(int page, LayoutInflater inflater) {
        LinearLayout parent = new LinearLayout(_context);

        int firstItemPosition = page * MAX_VISIBLE_ACCOUNTS;

        // Uses a full row while accounts remain beyond this page, otherwise the remainder, with 0
        // meaning a full last page; e.g. 7 accounts give 6 on page 0 and 1 on page 1.
        int itemCountInRow = accounts.size() - (page + 1) * MAX_VISIBLE_ACCOUNTS > 0 ? MAX_VISIBLE_ACCOUNTS : accounts.size() % MAX_VISIBLE_ACCOUNTS;
        itemCountInRow = itemCountInRow == 0 ? MAX_VISIBLE_ACCOUNTS : itemCountInRow;
        int lastItemPosition = firstItemPosition + itemCountInRow;

        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.WRAP_CONTENT);
        parent.setGravity(Gravity.CENTER);
        parent.setLayoutParams(parentParams);
        parent.setPadding(recommendedPadding, recommendedPadding, recommendedPadding, recommendedPadding);

        for (int i = firstItemPosition; i < lastItemPosition; i++) {
            View item = createAccountView(parent, i, inflater);
            parent.addView(item);
            // Layout params are set after addView, replacing the defaults with the computed tablet
            // width and side margins.
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(tabletAccountWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            childParams.setMargins(accountsMargin, 0, accountsMargin, 0);
            item.setLayoutParams(childParams);
        }
        return parent;
    }

    @NonNull
    private View createAccountView(ViewGroup parent, final int position, LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.single_user_fragment, parent, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account index is captured per view, so taps report the account rather than
                // the page.
                listener.onItemSelected(position);
            }
        });
        UserAccountObject account = accounts.get(position);
        TextView usernameTextView = rootView.findViewById(R.id.single_user_username_tv);
        usernameTextView.setText(account.getName());
        String userAvatar =  account.getUrlUserAvatar();
        ImageView avatarImageView = rootView.findViewById(R.id.single_user_avatar_iv);
        // The default avatar covers a missing URL or one ending in "/null". Otherwise the text
        // after the last '/' is the lookup key, e.g. ".../2" uses key "2", and a URL without '/'
        // is used whole.
        if(userAvatar == null || userAvatar.endsWith("/null")) {
            avatarImageView.setImageResource(R.drawable.log_in_avatar_00);
        }else if (avatars.containsKey(userAvatar.substring(userAvatar.lastIndexOf('/') + 1))) {
                avatarImageView.setImageResource(avatars.get(userAvatar.substring(userAvatar.lastIndexOf('/') + 1)));
        } else {
            avatarImageView.setImageResource(R.drawable.log_in_avatar_00);
        }
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ItvLog.v("LoginPagerAdapter", "destroyed");
        // Pages are the views themselves, so removing the object removes the page.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // All pages are rebuilt on notifyDataSetChanged, so they show the current accounts.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the added view itself as the key.
        return view == object;
    }

}
