/*
 * Shows the member's account: the name, one balance per wallet with a last-sync date, club points
 * and their expiry, the membership expiry, the amount needed for renewal, the ten newest wallet
 * transactions, and a badge counting rewards that started after the rewards list was last visited.
 * initializeView first fills transactions and wallets from cached client data, then requests fresh
 * transactions and shows them if the request succeeds. loadView fills the membership fields.
 * Between onStart and onStop, a local broadcast receiver reloads the wallets. The badge is
 * recounted on resume and when the rewards listing opened by the rewards button returns.
 */
package com.mimelor.eys.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletTransaction;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.ExpandedListView;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardsMyAccountFragment extends MimelorFragment implements View.OnClickListener {

    /**
     * Request code for the rewards listing. onActivityResult matches only this code and then
     * recounts new rewards, whatever the result code is.
     */
    public static final int SHOW_REWADR_REQUEST_CODE = 123;
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Action of the local broadcast. A sender must use exactly this string for the receiver
     * registered in onStart to run.
     */
    public static final String WALLETS_UPDATE_BROADCAST = "RewardsMyAccountFragment:WalletsUpdateBroadcast";

    private ExpandedListView lvRecentActivity;
    private RecentActivityAdapter mActivitysAdapter;
    /**
     * Holds at most ten transactions, newest first. It can be a subList view of the list passed to
     * updateWalletTransactions.
     */
    private List<SWalletTransaction> lstWalletTransactions;

    private ButtonPlus btnRewards;

    private TextView tvUserName;
    private LinearLayout llUserWalletsInfoLayout;
    private TextView tvLastUpdate;
    private TextView tvClubNextReward;
    private TextView tvClubExpireLabel;
    private TextView tvClubExpireValue;
    private TextView tvMembershipExpireValue;
    private TextView tvRequiredRenewalValue;

    private Button btnNewRewards;

    /**
     * Set in loadView from the client data manager. It may be null, and then every membership
     * field keeps its cleared text.
     */
    private SUser.MembershipInfo mMemberShipInfo;

    private BroadcastReceiver mWalletsUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("My account receive wallet update");
            // Rereads the wallets from the client data manager and ignores the broadcast intent's
            // extras.
            loadUserWallets(getClientDataManager().getUserWallets(getActivity()));
        }
    };

    /**
     * A null or empty list returns early and leaves the old balance views and update text in
     * place, so they are not cleared. Otherwise each wallet gets one single-line, end-ellipsized
     * balance view, at most 170dp wide.
     */
    private void loadUserWallets(List<SUser.Wallet> lstWallets) {
        if(lstWallets == null || lstWallets.size() == 0) return;
        llUserWalletsInfoLayout.removeAllViews();

        for(SUser.Wallet wallet : lstWallets) {
            TextViewPlus balanceInfo = new TextViewPlus(getActivity());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Sets a 5dp top margin, converted to pixels for this device, between stacked
            // balances.
            layoutParams.setMargins(0, Utils.convertDpToPixel(5, getActivity()), 0, 0);

            balanceInfo.setLayoutParams(layoutParams);
            balanceInfo.setEllipsize(TextUtils.TruncateAt.END);
            balanceInfo.setMaxWidth(Utils.convertDpToPixel(170, getActivity()));
            balanceInfo.setMaxLines(1);
            balanceInfo.setSingleLine();
            balanceInfo.setTextColor(getResources().getColor(R.color.color_88_89_91_grey));
            balanceInfo.setTextSize(23);
            balanceInfo.setCustomFont(getActivity(), getString(R.string.app_font_semi_bold));

            //set balance
            String offerCurrentFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");
            // Takes the value format from the configured defaults, falling back to "%.2f" when
            // none is set.
            String strBalance = Utils.convertDoubleValueToString(wallet.getBalance(), "", offerCurrentFormat);
            String balanceText = strBalance;
            balanceInfo.setText(balanceText);

            llUserWalletsInfoLayout.addView(balanceInfo);

            LOG.debug("My Account wallet id: " + wallet.getId() + ", currencyId: " + wallet.getCurrencyId() + ", balance: " + wallet.getBalance() + ", name: " + wallet.getName());
            //set sync time
            String lastUpdate;
            SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");
            // The date comes from the last wallet in the list, so every pass of the loop writes
            // the same text.
            lastUpdate = mDateFormat.format(lstWallets.get(lstWallets.size() - 1).getLastSyncTime());
            tvLastUpdate.setText(getString(R.string.member_last_update_text) + " " + lastUpdate);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts on every resume, so a visit to the rewards list made elsewhere updates the
        // badge.
        showNewRewards();
    }

    public RewardsMyAccountFragment() {
        super(R.layout.rewards_my_account);
    }

    /**
     * A null list leaves the current adapter and rows as they are. Sorting changes the caller's
     * list in place.
     */
    private void updateWalletTransactions(List<SWalletTransaction> lstTransactions) {
        if (lstTransactions != null) {
            Collections.sort(lstTransactions, new Comparator<SWalletTransaction>() {
                @Override
                public int compare(SWalletTransaction lhs, SWalletTransaction rhs) {
                    // The comparison is reversed (rhs against lhs), so the order is newest first.
                    // A transaction created later sorts ahead of an earlier one.
                    return rhs.getDateCreated().compareTo(lhs.getDateCreated());
                }
            });
            // After sorting, subList(0, 10) keeps the ten newest. For example, 15 transactions
            // leave ten and drop the five oldest, while 10 or fewer are kept whole.
            lstWalletTransactions = (lstTransactions != null && lstTransactions.size() > 10) ? lstTransactions.subList(0, 10) : lstTransactions;
            // Builds a new adapter on every call, so the list view always shows the latest trimmed
            // list.
            mActivitysAdapter = new RecentActivityAdapter(getActivity(), lstWalletTransactions);
            lvRecentActivity.setAdapter(mActivitysAdapter);
            mActivitysAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initializeView() {
        btnRewards = (ButtonPlus) getView().findViewById(R.id.btnMyAccountRewards);
        btnRewards.setOnClickListener(this);
        
        lvRecentActivity = (ExpandedListView) getView().findViewById(R.id.elvMyAccountRecentActivity);

        tvUserName = (TextView) getView().findViewById(R.id.tvMyAccountUserName);
        // The text fields are cleared here so layout text is not shown before loadView fills them
        // in.
        tvUserName.setText("");
        llUserWalletsInfoLayout = (LinearLayout) getView().findViewById(R.id.llMyAccountBalanceLayout);
        tvLastUpdate = (TextView) getView().findViewById(R.id.tvMyAccountLastUpdate);
        tvLastUpdate.setText("");
        tvClubNextReward = (TextView) getView().findViewById(R.id.tvClubNextReward);
        tvClubNextReward.setText("");

        tvClubExpireLabel = (TextView) getView().findViewById(R.id.tvpMyAccountClubExpireText);
        tvClubExpireValue = (TextView) getView().findViewById(R.id.tvpMyAccountClubExpireValue);
        tvClubExpireValue.setText("");
        tvMembershipExpireValue = (TextView) getView().findViewById(R.id.tvpMyAccountMemberExpireValue);
        btnNewRewards = (Button) getView().findViewById(R.id.btnAccountNewRewards);
        // The badge stays hidden until showNewRewards finds at least one new reward.
        btnNewRewards.setVisibility(View.GONE);
        tvMembershipExpireValue.setText("");
        tvRequiredRenewalValue = (TextView) getView().findViewById(R.id.tvpMyAccountRequiredValue);
        tvRequiredRenewalValue.setText("");

        // Shows cached data at once. The network request below may replace the transactions later.
        updateWalletTransactions(getClientDataManager().getUserWalletTransactions(getActivity()));
        loadUserWallets(getClientDataManager().getUserWallets(getActivity()));

        getClientDataManager().requestUpdateUserWalletTransactions(getActivity(), new SClientManager.UpdateWalletTransactionsListner() {

            @Override
            public void onStartRequest() {

            }

            @Override
            public void onCompleteRequest(boolean success) {
                // The callback can arrive after the fragment has left its activity. A null
                // activity or a failed request skips the update and keeps the cached rows.
                if (success && getActivity() != null) {
                    updateWalletTransactions(getClientDataManager().getUserWalletTransactions(getActivity()));
                }
            }
        });
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    protected void loadContentInBackground() {

    }

    @Override
    protected void loadView() {
        tvUserName.setText(getClientDataManager().getFullName(getActivity()));
        mMemberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
        if (mMemberShipInfo != null) {
            //update next reward points
            String offerCurrentFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");
            // Each membership value is set only when it is non-null. Otherwise its field keeps the
            // empty text set in initializeView.
            if(mMemberShipInfo.getNextRewardPoints() != null) {
                String nextRewardPoints = Utils.convertDoubleValueToString(mMemberShipInfo.getNextRewardPoints(), "", offerCurrentFormat);
                tvClubNextReward.setText(nextRewardPoints);
            }

            //update club expiring
            LOG.debug("pointExpiringDate: " + mMemberShipInfo.getPointsExpiringDate());
            if(mMemberShipInfo.getPointsExpiringDate() != null) {
                try {
                    // The points value is set before the date is parsed. If the date is bad, the
                    // value still shows, the label keeps its layout text and the exception is only
                    // logged.
                    tvClubExpireValue.setText(Utils.convertDoubleValueToString(mMemberShipInfo.getPointsExpiring().doubleValue(), "", offerCurrentFormat));
                    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // Reads the date as year-month-day and shows it as day, abbreviated month and
                    // four-digit year.
                    Date expiringDate = mDateFormat.parse(mMemberShipInfo.getPointsExpiringDate());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                    String dateClubExpiring = sdf.format(expiringDate);
                    tvClubExpireLabel.setText(getString(R.string.member_myaccount_club_expiring_text) + " " + dateClubExpiring + ":");
                }catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }

            //update member ship expire day
            LOG.debug("expiryDate: " + mMemberShipInfo.getExpiryDate());
            if(mMemberShipInfo.getExpiryDate() != null) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // Same reformatting as the club expiry date. A parse failure is logged and the
                    // field stays blank.
                    Date dateExpiry = dateFormat.parse(mMemberShipInfo.getExpiryDate());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                    String dateExpiryStr = sdf.format(dateExpiry);
                    tvMembershipExpireValue.setText(dateExpiryStr);
                }catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }

            //update requirement renewal credit points
            if(mMemberShipInfo.getRequiredForRenewal() != null) {
                try {
                    // Puts the configured currency symbol in front of the amount, falling back to
                    // "$" when none is set.
                    String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(), "$");
                    tvRequiredRenewalValue.setText(currencySymbol + Utils.convertDoubleValueToString(mMemberShipInfo.getRequiredForRenewal().doubleValue(), "", offerCurrentFormat));
                }catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }
    }

    private void showNewRewards() {
        List<SCampaign> lstRewards = getClientDataManager().getAllActiveCampaigns(getActivity());
        // Removes every campaign that is not a REWARD from the list. After a removal, i is stepped
        // back, so the item that shifted into slot i is checked next. For example, with [A, B, C]
        // where A and B are not rewards, removing A moves B to slot 0, and i-- makes the loop
        // check slot 0 again.
        for(int i = 0; i < lstRewards.size(); i++) {
            SCampaign campaign = lstRewards.get(i);
            if(campaign.getType() != SCampaign.Type.REWARD) {
                lstRewards.remove(campaign);
                i--;
            }
        }

        SharedPreferences sharePref = getActivity().getSharedPreferences("Home_MyPrefsFile", Context.MODE_PRIVATE);
        // The default of 0 is used when no visit has been stored, so every reward whose start time
        // is after the epoch counts as new.
        long lastVisit = sharePref.getLong("LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME", 0);

        int totalNewRewards = 0;
        for(SCampaign campaign : lstRewards) {
            LOG.debug("rewards name: " + campaign.getName() + ", starttime: " + campaign.getStartTime().getTime() + ", lastvisit: " + lastVisit);
            // A reward counts as new only if its start time is strictly later than the last visit,
            // both in epoch milliseconds.
            if(campaign.getStartTime().getTime() > lastVisit) {
                totalNewRewards++;
            }
            LOG.debug("total new rewards: " + totalNewRewards);
        }

        // The badge shows the count, for example "3", and is hidden with empty text when the count
        // is zero.
        if(totalNewRewards > 0) {
            btnNewRewards.setVisibility(View.VISIBLE);
            btnNewRewards.setText(String.valueOf(totalNewRewards));
        }else  {
            btnNewRewards.setText("");
            btnNewRewards.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean shouldUpdateContent() {
        return false;
    }

    @Override
    protected boolean updateContentInBackground() {
        return false;
    }

    @Override
    protected void refreshView() {

    }

    /**
     * Keeps its own reference to the same list given to the superclass, so getView and the item
     * count read the same data.
     */
    private class RecentActivityAdapter extends ArrayAdapter<SWalletTransaction> {

        private List<SWalletTransaction> lstActivitys;
        private Context mContext;

        public RecentActivityAdapter(Context context, List<SWalletTransaction> objects) {
            super(context, R.layout.myaccount_recent_activity_row, objects);
            this.lstActivitys = objects;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when no recycled view is given. The holder stored in the tag
            // avoids repeated findViewById calls when a row is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.myaccount_recent_activity_row, parent, false);
                holder.tvDate = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityDate);
                holder.tvDescription = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityDescription);
                holder.tvClub = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityClub);
                holder.tvBalance = (TextViewPlus) convertView.findViewById(R.id.tvpRecentActivityBalance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SWalletTransaction item = lstActivitys.get(position);
            // Row dates use a two-digit year, unlike the four-digit year in the account header.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
            String dateCreate = dateFormat.format(item.getDateCreated());

            holder.tvDate.setText(dateCreate);
            holder.tvDescription.setText(item.getDescription());
            String offerCurrentFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");
            String strAmount = Utils.convertDoubleValueToString(item.getAmount(), "", offerCurrentFormat);
            // Shows the transaction amount in the club column and the running balance beside it,
            // both in the configured value format.
            holder.tvClub.setText(strAmount);
            String strBalance = Utils.convertDoubleValueToString(item.getBalance(), "", offerCurrentFormat);
            holder.tvBalance.setText(strBalance);
            return convertView;
        }

        private class ViewHolder {
            public TextViewPlus tvDate;
            public TextViewPlus tvDescription;
            public TextViewPlus tvClub;
            public TextViewPlus tvBalance;
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnRewards) {
            // Opens the rewards listing and asks for a result, so returning from it reaches
            // onActivityResult with this request code.
            MimelorFragmentActivity.fireFragmentIntentForResult(this, RewardsListingFragment.class, null, SHOW_REWADR_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked here, so even a cancelled return recounts the badge.
        if(requestCode == SHOW_REWADR_REQUEST_CODE) {
            showNewRewards();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.debug("My account on start");

        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWalletsUpdateReceiver,
                new IntentFilter(WALLETS_UPDATE_BROADCAST));
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.debug("My Card on stop");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWalletsUpdateReceiver);
    }
}
