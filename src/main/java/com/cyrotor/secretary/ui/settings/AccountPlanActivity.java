/*
 * Shows the signed-in user's membership: the current subscription, remaining quota, and a
 * swipeable pager of Free, Plus and Pro cards whose period buttons pick a plan to buy. onCreate
 * first repaints a cached JSON snapshot through restoreSnapshot. load then fetches subscription,
 * usage, plans and payment status on the single io thread, caches them, and hands the converted
 * states to paintSnapshot on the UI thread. paintSnapshot stores entitlement, plans and
 * paymentAvailable as shared state that bindPlanCard reads, and rebuilds the cards only when one
 * of these changed. Buying runs SubscriptionCheckoutFlow.prepare on io, then launches the purchase
 * screen, whose return triggers load again.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.tools.r8.RecordTag;
import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.ServiceTier;
import com.cyrotor.secretary.network.dto.AccountProtocolDto.SubscriptionStatus;
import com.cyrotor.secretary.network.dto.BillingApiDtos;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.shared.SubscriptionTier;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two static intent builders set extras that only steer the first tier choice in
 * paintSnapshot, and only while the user has not picked a tier.
 */
public final class AccountPlanActivity extends LockedActivity {
    private static final String EXTRA_QUOTA_UPGRADE = "quotaUpgrade";
    private static final String EXTRA_UPGRADE_PRO = "upgradePro";
    public static Intent quotaIntent(Context context) { return new Intent(context, AccountPlanActivity.class).putExtra(EXTRA_QUOTA_UPGRADE, true); }
    public static Intent proUpgradeIntent(Context context) { return new Intent(context, AccountPlanActivity.class).putExtra(EXTRA_UPGRADE_PRO, true); }

    /**
     * A single thread, so load and purchase preparation run one at a time in submission order;
     * onDestroy shuts it down, which interrupts running work and drops queued tasks.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Any return from the purchase screen reloads the page, whatever its result code, so a
     * completed payment shows up; it is registered as a field so registration happens before the
     * activity starts.
     */
    private final ActivityResultLauncher<Intent> purchase = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> load());
    /**
     * Chosen billing period in months for each paid tier; every lookup treats a missing entry as
     * 1. Saved and restored with the instance state.
     */
    private final Map<ServiceTier, Integer> selectedPeriods = new EnumMap<>(ServiceTier.class);
    private SessionStore session;
    private LinearLayout skeleton;
    private LinearLayout content;
    private LinearLayout errorBox;
    private TextView subscriptionValue;
    private TextView cycleValue;
    private ProgressBar progress;
    private TextView usageValue;
    private TextView quotaDetailValue;
    private TextView recoveryValue;
    private LinearLayout planTabs;
    private MembershipPlanPager planPager;
    private TextView planEmpty;
    private AlertDialog rulesDialog;
    private PlanCardsAdapter planCards;
    /**
     * The last painted subscription; null until the first paintSnapshot, then
     * SubscriptionState.NONE when the user has none.
     */
    private SubscriptionState entitlement;
    private PlanState selectedPlan;
    /**
     * The last painted plan list, which bindPlanCard and selectedPlanForTier read; it stays empty
     * until a snapshot is painted.
     */
    private List<PlanState> plans = Collections.emptyList();
    private PlanOption selectedTier = PlanOption.PLUS;
    /**
     * Starts true so cards bound before any snapshot still enable their action; paintSnapshot
     * overwrites it with the server value.
     */
    private boolean paymentAvailable = true;
    private boolean preparingPurchase;
    /**
     * True while paintPlans resets the pager, so the page listener ignores its programmatic
     * setCurrentItem instead of treating it as a user choice.
     */
    private boolean bindingPlans;
    /**
     * Once true, load keeps the old content visible during a refresh, and a failed refresh shows
     * only a notice instead of the retry row.
     */
    private boolean hasRenderedSnapshot;
    private boolean restoreRulesDialog;
    /**
     * Set by a swipe or restored state; while it is false, paintSnapshot and paintPlans derive the
     * tier and period from the entitlement and the intent extras.
     */
    private boolean tierSelectionMade;

    /**
     * Immutable copy of the current subscription with field-by-field equals, so paintSnapshot can
     * tell whether a refresh changed anything.
     */
    private static final class SubscriptionState extends RecordTag {
        /**
         * NONE has a null kind and status, so isActiveEntitlement is false for it; none of the
         * callers reads its PLUS tier while kind is null.
         */
        static final SubscriptionState NONE = new SubscriptionState(null, null, null, null, ServiceTier.PLUS);
        private final String planId;
        private final com.cyrotor.secretary.network.dto.AccountProtocolDto.EntitlementKind kind;
        private final SubscriptionStatus status;
        private final Instant cycleEnd;
        private final ServiceTier serviceTier;

        private SubscriptionState(String planId, com.cyrotor.secretary.network.dto.AccountProtocolDto.EntitlementKind kind, SubscriptionStatus status, Instant cycleEnd, ServiceTier serviceTier) {
            this.planId = planId;
            this.kind = kind;
            this.status = status;
            this.cycleEnd = cycleEnd;
            this.serviceTier = serviceTier;
        }

        public String planId() { return planId; }
        public com.cyrotor.secretary.network.dto.AccountProtocolDto.EntitlementKind kind() { return kind; }
        public SubscriptionStatus status() { return status; }
        public Instant cycleEnd() { return cycleEnd; }
        public ServiceTier serviceTier() { return serviceTier; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubscriptionState)) return false;
            SubscriptionState other = (SubscriptionState) o;
            return Objects.equals(planId, other.planId) && Objects.equals(kind, other.kind)
                    && Objects.equals(status, other.status) && Objects.equals(cycleEnd, other.cycleEnd)
                    && Objects.equals(serviceTier, other.serviceTier);
        }

        @Override
        public int hashCode() {
            return AccountPlanActivitySubscriptionStateHash.hash(planId, kind, status, cycleEnd, serviceTier);
        }

        @Override
        public String toString() {
            return "SubscriptionState[planId=" + planId + ", kind=" + kind + ", status=" + status
                    + ", cycleEnd=" + cycleEnd + ", serviceTier=" + serviceTier + "]";
        }
    }

    /**
     * Immutable copy of quota usage; paintSubscription reads the percentage, the unit counts and
     * the cycle end only for an active entitlement.
     */
    private static final class UsageState extends RecordTag {
        private final int remainingPercentage;
        private final boolean belowOnePercent;
        private final Instant cycleEnd;
        private final boolean available;
        private final long availableUnits;
        private final long totalUnits;
        private final long reservedUnits;

        private UsageState(int remainingPercentage, boolean belowOnePercent, Instant cycleEnd, boolean available, long availableUnits, long totalUnits, long reservedUnits) {
            this.remainingPercentage = remainingPercentage;
            this.belowOnePercent = belowOnePercent;
            this.cycleEnd = cycleEnd;
            this.available = available;
            this.availableUnits = availableUnits;
            this.totalUnits = totalUnits;
            this.reservedUnits = reservedUnits;
        }

        public int remainingPercentage() { return remainingPercentage; }
        public boolean available() { return available; }
        public long availableUnits() { return availableUnits; }
        public long totalUnits() { return totalUnits; }
        public long reservedUnits() { return reservedUnits; }
        public boolean belowOnePercent() { return belowOnePercent; }
        public Instant cycleEnd() { return cycleEnd; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UsageState)) return false;
            UsageState other = (UsageState) o;
            return belowOnePercent == other.belowOnePercent && available == other.available
                    && remainingPercentage == other.remainingPercentage && availableUnits == other.availableUnits
                    && totalUnits == other.totalUnits && reservedUnits == other.reservedUnits
                    && Objects.equals(cycleEnd, other.cycleEnd);
        }

        @Override
        public int hashCode() {
            return AccountPlanActivityUsageStateHash.hash(belowOnePercent, available, remainingPercentage,
                    availableUnits, totalUnits, reservedUnits, cycleEnd);
        }

        @Override
        public String toString() {
            return "UsageState[remainingPercentage=" + remainingPercentage + ", belowOnePercent=" + belowOnePercent
                    + ", cycleEnd=" + cycleEnd + ", available=" + available + ", availableUnits=" + availableUnits
                    + ", totalUnits=" + totalUnits + ", reservedUnits=" + reservedUnits + "]";
        }
    }

    /**
     * One purchasable plan; priceCents is in hundredths and formatCents shows it with a yen sign,
     * months is the billing length, and quotaUnits is shown as credits.
     */
    private static final class PlanState extends RecordTag {
        private final String id;
        private final String code;
        private final String name;
        private final long priceCents;
        private final long months;
        private final ServiceTier tier;
        private final long quotaUnits;

        private PlanState(String id, String code, String name, long priceCents, long months, ServiceTier tier, long quotaUnits) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.priceCents = priceCents;
            this.months = months;
            this.tier = tier;
            this.quotaUnits = quotaUnits;
        }

        public String id() { return id; }
        public String code() { return code; }
        public String name() { return name; }
        public long priceCents() { return priceCents; }
        public long months() { return months; }
        public ServiceTier tier() { return tier; }
        public long quotaUnits() { return quotaUnits; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PlanState)) return false;
            PlanState other = (PlanState) o;
            return priceCents == other.priceCents && months == other.months && quotaUnits == other.quotaUnits
                    && Objects.equals(id, other.id) && Objects.equals(code, other.code)
                    && Objects.equals(name, other.name) && Objects.equals(tier, other.tier);
        }

        @Override
        public int hashCode() {
            return AccountPlanActivityPlanStateHash.hash(priceCents, months, quotaUnits, id, code, name, tier);
        }

        @Override
        public String toString() {
            return "PlanState[id=" + id + ", code=" + code + ", name=" + name + ", priceCents=" + priceCents
                    + ", months=" + months + ", tier=" + tier + ", quotaUnits=" + quotaUnits + "]";
        }
    }

    /**
     * The kinds of page in the pager; FREE has no service tier, so selectedPlanForTier returns
     * null for it and its card is bound separately.
     */
    enum PlanOption {
        FREE(null, R.string.account_plan_tier_free),
        PLUS(ServiceTier.PLUS, R.string.account_plan_tier_plus),
        PRO(ServiceTier.PRO, R.string.account_plan_tier_pro);

        final ServiceTier serviceTier;
        final int label;

        PlanOption(ServiceTier serviceTier, int label) {
            this.serviceTier = serviceTier;
            this.label = label;
        }
    }

    /**
     * Pages come from tiers. Because getItemPosition returns POSITION_NONE, each
     * notifyDataSetChanged destroys and re-creates every page, so every rebind in paintPlans
     * redraws all the cards.
     */
    private final class PlanCardsAdapter extends PagerAdapter {
        private List<PlanOption> tiers = Collections.emptyList();

        @Override public int getCount() { return tiers.size(); }
        /**
         * Each page object is the inflated view itself, as returned by instantiateItem.
         */
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        @Override public int getItemPosition(Object object) { return POSITION_NONE; }
        @Override public CharSequence getPageTitle(int position) { return getString(tiers.get(position).label); }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            PlanOption tier = tiers.get(position);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_membership_plan, parent, false);
            // The tag links a page view back to its option; cardSelection and applyPlanSelection
            // find cards through it.
            view.setTag(tier);
            // Cards created after a selection change get their highlight here, because
            // cardSelection only reaches the pages that are already attached.
            planPager.selectCard(view, tier == selectedTier);
            bindPlanCard(view, tier);
            parent.addView(view);
            return view;
        }

        @Override public void destroyItem(ViewGroup parent, int position, Object object) { parent.removeView((View) object); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        // Without a session the screen closes before inflating anything, so none of the view
        // fields are set.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        // Drawing goes edge to edge; the listener pads the root with the larger of the safe bottom
        // and the keyboard height, e.g. a safe bottom of 48 and a keyboard of 800 give 800.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_account_plan);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.accountPlanRoot), (view, insets) -> {
            Insets safe = ActionUi.safeInsets(insets);
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            view.setPadding(safe.left, safe.top, safe.right, Math.max(safe.bottom, imeBottom));
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.accountPlanBack).setOnClickListener(view -> finish());

        skeleton = findViewById(R.id.accountPlanSkeleton);
        content = findViewById(R.id.accountPlanContent);
        errorBox = findViewById(R.id.accountPlanError);
        subscriptionValue = findViewById(R.id.accountPlanSubscription);
        cycleValue = findViewById(R.id.accountPlanCycle);
        progress = findViewById(R.id.accountPlanProgress);
        usageValue = findViewById(R.id.accountPlanUsage);
        quotaDetailValue = findViewById(R.id.accountPlanQuotaDetail);
        recoveryValue = findViewById(R.id.accountPlanRecovery);
        planPager = findViewById(R.id.accountPlanPager);
        planTabs = findViewById(R.id.accountPlanTabs);
        planEmpty = findViewById(R.id.accountPlanPlanEmpty);
        planCards = new PlanCardsAdapter();
        planPager.setAdapter(planCards);
        planPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // Ignores the moves paintPlans makes while rebinding, and positions past the
                // current tier list.
                if (bindingPlans || position >= planCards.tiers.size()) return;
                selectedTier = planCards.tiers.get(position);
                tierSelectionMade = true;
                // A swipe recomputes the plan for the new tier from its stored period and
                // refreshes the tab highlight.
                selectedPlan = selectedPlanForTier(selectedTier.serviceTier);
                updatePlanTabs();
            }
        });
        // Restored state counts as a user choice, so the entitlement and intent extras no longer
        // override the tier or the periods.
        if (savedInstanceState != null) {
            selectedTier = PlanOption.valueOf(savedInstanceState.getString("planOption", PlanOption.PLUS.name()));
            selectedPeriods.put(ServiceTier.PLUS, savedInstanceState.getInt("plusPeriod", 1));
            selectedPeriods.put(ServiceTier.PRO, savedInstanceState.getInt("proPeriod", 1));
            tierSelectionMade = true;
        }
        // Reopens the rules dialog if it was showing when the state was saved.
        restoreRulesDialog = savedInstanceState != null && savedInstanceState.getBoolean("membershipRulesVisible");
        findViewById(R.id.accountPlanRulesHead).setOnClickListener(view -> showRulesDialog());
        findViewById(R.id.accountPlanActivation).setOnClickListener(view ->
                SubscriptionActivationDialog.show(this, "", null, "", order -> {
                    load();
                    AppNotice.show(this, getString(R.string.activation_success), false);
                }));
        findViewById(R.id.accountPlanOrders).setOnClickListener(view ->
                startActivity(new Intent(this, SubscriptionOrdersActivity.class)));
        if (restoreRulesDialog) {
            restoreRulesDialog = false;
            showRulesDialog();
        }
        // The cached snapshot paints first so content appears without waiting for the network;
        // load then refreshes it.
        restoreSnapshot();
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("planOption", selectedTier.name());
        // Records whether the rules dialog is still up; rulesDialog is cleared on dismiss, so a
        // closed dialog saves false.
        outState.putBoolean("membershipRulesVisible", rulesDialog != null && rulesDialog.isShowing());
        outState.putInt("plusPeriod", selectedPeriods.getOrDefault(ServiceTier.PLUS, 1));
        outState.putInt("proPeriod", selectedPeriods.getOrDefault(ServiceTier.PRO, 1));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so its window does not outlive the activity.
        if (rulesDialog != null) rulesDialog.dismiss();
        io.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        errorBox.setVisibility(View.GONE);
        errorBox.removeAllViews();
        // On a first load the skeleton replaces the content; once any snapshot has been painted,
        // the old content stays visible while refreshing.
        if (!hasRenderedSnapshot) {
            skeleton.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }
        io.execute(() -> {
            BillingApiDtos.Subscription currentSubscription = null;
            try {
                try {
                    currentSubscription = session.api().currentSubscription();
                } catch (Exception error) {
                    // A missing subscription is shown as "no entitlement" rather than as a failure.
                    if (!isMissingEntitlement(error)) throw error;
                }
                // Any other failure from these calls, including a subscription error that is not a
                // missing entitlement, goes to the outer catch and paints nothing.
                BillingApiDtos.Usage usage = session.api().usage();
                List<BillingApiDtos.Plan> loadedPlans = session.api().subscriptionPlans();
                BillingApiDtos.PaymentStatus payment = session.api().paymentStatus();
                SubscriptionState loadedSubscription = currentSubscription == null
                        ? SubscriptionState.NONE : subscriptionState(currentSubscription);
                UsageState loadedUsage = usageState(usage);
                List<PlanState> loadedPlanStates = planStates(loadedPlans);
                boolean loadedPaymentAvailable = payment.available();
                // The raw responses are cached, not the converted states, so restoreSnapshot can
                // decode them and run the same conversions; the subscription key is left out when
                // there is none.
                JSONArray encodedPlans = new JSONArray();
                for (BillingApiDtos.Plan plan : loadedPlans) encodedPlans.put(plan.encode());
                JSONObject snapshot = new JSONObject()
                        .put("usage", usage.encode())
                        .put("plans", encodedPlans)
                        .put("paymentAvailable", loadedPaymentAvailable);
                if (currentSubscription != null) snapshot.put("subscription", currentSubscription.encode());
                // A failed cache write is only logged; the fresh data is still painted.
                try {
                    session.pageSnapshots().writeObject("account.plan", "current", snapshot);
                } catch (RuntimeException cacheError) {
                    Log.w("AccountPlanActivity", "Could not cache account plan snapshot", cacheError);
                }
                runOnUiThread(() -> {
                    // The activity may have finished while the requests ran; painting is then
                    // skipped.
                    if (isFinishing() || isDestroyed()) return;
                    paintSnapshot(loadedSubscription, loadedUsage, loadedPlanStates, loadedPaymentAvailable);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Without earlier content, the skeleton is hidden and a retry row calling load
                    // is shown; with cached content, the page stays as it is and only the notice
                    // changes wording.
                    if (!hasRenderedSnapshot) {
                        skeleton.setVisibility(View.GONE);
                        content.setVisibility(View.GONE);
                    }
                    errorBox.removeAllViews();
                    if (!hasRenderedSnapshot) {
                        errorBox.addView(FailureRow.make(this, this::load));
                    }
                    errorBox.setVisibility(View.VISIBLE);
                    AppNotice.show(this, getString(hasRenderedSnapshot
                            ? R.string.me_refresh_failed_cached
                            : R.string.account_plan_load_failed), true);
                });
            }
        });
    }

    /**
     * True only for an API error whose code is SUBSCRIPTION_REQUIRED; every other exception counts
     * as a real failure.
     */
    private static boolean isMissingEntitlement(Exception error) {
        return error instanceof ApiClient.ApiErrorException api
                && "SUBSCRIPTION_REQUIRED".equals(api.code());
    }

    /**
     * Any decode error, including a missing or non-boolean paymentAvailable, deletes the cached
     * entry so the next start does not hit the same bad data; the page then waits for load.
     */
    private void restoreSnapshot() {
        try {
            JSONObject snapshot = session.pageSnapshots().readObject(
                    "account.plan", "current");
            // With no cached entry nothing is painted, and load shows the skeleton.
            if (snapshot == null) return;
            SubscriptionState cachedSubscription = snapshot.has("subscription")
                    && !snapshot.isNull("subscription")
                    ? subscriptionState(BillingApiDtos.Subscription.decode(
                            snapshot.optJSONObject("subscription")))
                    : SubscriptionState.NONE;
            paintSnapshot(cachedSubscription,
                    usageState(BillingApiDtos.Usage.decode(snapshot.optJSONObject("usage"))),
                    planStates(BillingApiDtos.plans(snapshot.optJSONArray("plans"))),
                    requiredBoolean(snapshot, "paymentAvailable", "account plan cache"));
        } catch (Exception error) {
            session.pageSnapshots().remove("account.plan", "current");
            Log.w("AccountPlanActivity", "Ignoring invalid cached account plan snapshot", error);
        }
    }

    private void paintSnapshot(SubscriptionState subscription,
            UsageState currentUsage,
            List<PlanState> availablePlans,
            boolean canPurchase) {
        // Cards are rebuilt on the first paint, or when the subscription, plan list or payment
        // availability differs from the last paint; a change in usage alone repaints only the
        // header.
        boolean refreshCards = !hasRenderedSnapshot || !subscription.equals(entitlement)
                || !availablePlans.equals(plans) || canPurchase != paymentAvailable;
        // With no user choice, an active Pro member or a proUpgrade intent opens on PRO, and a
        // quotaUpgrade intent opens on PRO only when the active tier is PLUS; otherwise PLUS.
        // Example: quotaUpgrade with no active entitlement gives PLUS.
        if (!tierSelectionMade) {
            boolean activeEntitlement = isActiveEntitlement(subscription);
            ServiceTier currentTier = activeEntitlement ? subscription.serviceTier : null;
            boolean requestedProUpgrade = getIntent()
                    .getBooleanExtra(EXTRA_UPGRADE_PRO, false) || currentTier == ServiceTier.PRO;
            selectedTier = requestedProUpgrade || getIntent()
                    .getBooleanExtra(EXTRA_QUOTA_UPGRADE, false) && currentTier == ServiceTier.PLUS
                    ? PlanOption.PRO : PlanOption.PLUS;
        }
        // Shared state is stored before painting because bindPlanCard, reached through paintPlans,
        // reads entitlement, plans and paymentAvailable.
        entitlement = subscription;
        plans = availablePlans;
        paymentAvailable = canPurchase;
        paintSubscription(subscription, currentUsage);
        if (refreshCards) paintPlans(availablePlans);
        skeleton.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        hasRenderedSnapshot = true;
        errorBox.setVisibility(View.GONE);
        errorBox.removeAllViews();
    }

    /**
     * Active means a known entitlement kind with ACTIVE status; SCHEDULED or any other status does
     * not count.
     */
    private static boolean isActiveEntitlement(SubscriptionState subscription) {
        return subscription != null
                && subscription.kind != null && subscription.status == SubscriptionStatus.ACTIVE;
    }

    private void paintSubscription(SubscriptionState currentSubscription, UsageState currentUsage) {
        boolean active = isActiveEntitlement(currentSubscription);
        // A scheduled subscription shows its tier title but a scheduled note instead of a cycle
        // end.
        boolean scheduled = currentSubscription != null
                && currentSubscription.kind != null
                && currentSubscription.status == SubscriptionStatus.SCHEDULED;
        if (active || scheduled) {
            boolean trial = currentSubscription.serviceTier == ServiceTier.TRIAL;
            // Trial gets its own title; every tier other than PRO falls back to the Plus title.
            subscriptionValue.setText(trial ? R.string.ui_me_copy_001
                    : ServiceTier.PRO == currentSubscription.serviceTier ? R.string.account_plan_pro_title
                    : R.string.account_plan_plus_title);
            if (scheduled) {
                cycleValue.setText(R.string.account_plan_scheduled);
            } else {
                cycleValue.setText(currentSubscription.cycleEnd == null ? ""
                        : getString(trial ? R.string.account_plan_trial_cycle : R.string.account_plan_cycle, formatDate(currentSubscription.cycleEnd)));
            }
        } else {
            subscriptionValue.setText(R.string.account_plan_no_entitlement);
            cycleValue.setText(R.string.account_plan_no_entitlement_hint);
        }
        // Usage reads 0 unless the entitlement is active, e.g. a scheduled subscription with 70
        // percent remaining still shows 0.
        int displayedPercentage = active ? currentUsage.remainingPercentage : 0;
        progress.setProgress(displayedPercentage);
        usageValue.setText(getString(R.string.account_plan_usage, displayedPercentage));
        // The credit detail needs a positive total; reserved units add a third figure only when
        // they are above zero.
        if (active && currentUsage.totalUnits > 0) {
            quotaDetailValue.setVisibility(View.VISIBLE);
            quotaDetailValue.setText(currentUsage.reservedUnits > 0
                    ? getString(R.string.account_plan_quota_detail_reserved,
                            formatCredits(currentUsage.availableUnits), formatCredits(currentUsage.totalUnits),
                            formatCredits(currentUsage.reservedUnits))
                    : getString(R.string.account_plan_quota_detail,
                            formatCredits(currentUsage.availableUnits), formatCredits(currentUsage.totalUnits)));
        } else {
            quotaDetailValue.setVisibility(View.GONE);
        }
        // The recovery date is shown only for an active, non-trial entitlement whose usage has a
        // cycle end.
        recoveryValue.setText(active && currentUsage.cycleEnd != null
                && currentSubscription.serviceTier != ServiceTier.TRIAL
                ? getString(R.string.account_plan_recovery, formatDate(currentUsage.cycleEnd))
                : "");
    }

    private String formatCredits(long value) {
        // Whole numbers grouped in the device locale, e.g. 12500 becomes 12,500 in an English
        // locale.
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    private void paintPlans(List<PlanState> plans) {
        // FREE is always the first page; PLUS and then PRO follow only when the list has at least
        // one plan of that tier.
        List<PlanOption> tiers = new ArrayList<>();
        tiers.add(PlanOption.FREE);
        for (ServiceTier tier : List.of(ServiceTier.PLUS, ServiceTier.PRO)) {
            if (!plansForTier(plans, tier).isEmpty()) {
                tiers.add(tier == ServiceTier.PRO ? PlanOption.PRO : PlanOption.PLUS);
            }
        }
        // When only FREE is left there are no paid plans, so the empty note shows.
        planEmpty.setVisibility(tiers.size() == 1 ? View.VISIBLE : View.GONE);
        planPager.setVisibility(View.VISIBLE);
        // A selected tier that is no longer listed falls back to FREE.
        if (!tiers.contains(selectedTier)) selectedTier = tiers.get(0);
        // Before the user chooses, the active plan's period preselects that tier's period, e.g. an
        // active 12-month Pro plan sets the PRO period to 12.
        if (!tierSelectionMade && isActiveEntitlement(entitlement)) {
            PlanState activePlan = plans.stream()
                    .filter(plan -> plan.id.equals(entitlement.planId)).findFirst().orElse(null);
            if (activePlan != null) selectedPeriods.put(activePlan.tier, (int) activePlan.months);
        }
        selectedPlan = selectedPlanForTier(selectedTier.serviceTier);
        // Tabs are rebuilt only when the tier list itself changed; otherwise the existing tabs
        // just get their highlight refreshed.
        boolean rebuildTabs = !tiers.equals(planCards.tiers);
        // The guard covers both the adapter reset and setCurrentItem, since either can fire
        // onPageSelected.
        bindingPlans = true;
        planCards.tiers = tiers;
        planCards.notifyDataSetChanged();
        planPager.setCurrentItem(tiers.indexOf(selectedTier), false);
        bindingPlans = false;
        if (rebuildTabs) bindPlanTabs(tiers);
        updatePlanTabs();
        planPager.requestLayout();
    }

    /**
     * One equal-width tab per tier, added in the same order as planCards.tiers; updatePlanTabs
     * relies on tab i matching tier i.
     */
    private void bindPlanTabs(List<PlanOption> tiers) {
        planTabs.removeAllViews();
        for (PlanOption tier : tiers) {
            TextView tab = new TextView(this);
            tab.setText(tier.label);
            tab.setTextColor(getColor(R.color.ink));
            tab.setTextSize(14);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(Math.round(getResources().getDimension(R.dimen.touch_min)));
            tab.setOnClickListener(view -> selectTier(tier));
            planTabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * Highlights the tab and the card of selectedTier and clears the others, matching tabs to
     * tiers by index.
     */
    private void updatePlanTabs() {
        for (int index = 0; index < planTabs.getChildCount(); index++) {
            View child = planTabs.getChildAt(index);
            boolean selected = planCards.tiers.get(index) == selectedTier;
            child.setSelected(selected);
            ((TextView) child).setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            cardSelection(planCards.tiers.get(index), selected);
            child.setBackgroundResource(selected ? R.drawable.bg_membership_period_selected : android.R.color.transparent);
        }
    }

    private void cardSelection(PlanOption tier, boolean selected) {
        // Only pages currently attached to the pager are checked; a card created later gets its
        // highlight in instantiateItem.
        for (int index = 0; index < planPager.getChildCount(); index++) {
            View card = planPager.getChildAt(index);
            if (card.getTag() == tier) planPager.selectCard(card, selected);
        }
    }

    private List<PlanState> plansForTier(List<PlanState> plans, ServiceTier tier) {
        List<PlanState> result = new ArrayList<>();
        for (PlanState plan : plans) if (tier.equals(plan.tier)) result.add(plan);
        return result;
    }

    /**
     * Takes the tier's plan with the stored period (default 1 month), else the shortest plan of
     * that tier; null for FREE or a tier without plans. Example: stored 3 with only 1 and 12
     * available gives the 1-month plan.
     */
    private PlanState selectedPlanForTier(ServiceTier tier) {
        if (tier == null) return null;
        List<PlanState> tierPlans = plansForTier(plans, tier);
        PlanState selected = findPlan(tierPlans, selectedPeriods.getOrDefault(tier, 1));
        if (selected == null) selected = tierPlans.stream().min(Comparator.comparingLong(PlanState::months)).orElse(null);
        return selected;
    }

    private void selectTier(PlanOption tier) {
        int index = planCards.tiers.indexOf(tier);
        // An animated move; the page listener then updates selectedTier, the chosen plan and the
        // tabs. An option that is not listed does nothing.
        if (index >= 0) planPager.setCurrentItem(index, true);
    }

    /**
     * Rebinds every attached card so action texts and enabled states follow changes to
     * preparingPurchase.
     */
    private void applyPlanSelection() {
        for (int index = 0; index < planPager.getChildCount(); index++) {
            View card = planPager.getChildAt(index);
            Object tag = card.getTag();
            if (tag instanceof PlanOption tier) bindPlanCard(card, tier);
        }
        planPager.requestLayout();
    }

    private void bindPlanCard(View view, PlanOption option) {
        if (option == PlanOption.FREE) {
            bindFreeCard(view);
            return;
        }
        ServiceTier tier = option.serviceTier;
        // Benefits are reset to the paid marks first, because pages are re-created and a view may
        // show stale marks.
        bindBenefits(view, false);
        PlanState selected = selectedPlanForTier(tier);
        // With no plan for the tier, the card keeps only the benefit marks.
        if (selected == null) return;
        String tierName = getString(tier == ServiceTier.PRO
                ? R.string.account_plan_tier_pro : R.string.account_plan_tier_plus);
        TextView titleView = view.findViewById(R.id.accountPlanPlanTitle);
        titleView.setText(tierName);
        titleView.setOnClickListener(cardView -> selectTier(option));
        view.setOnClickListener(cardView -> selectTier(option));
        TextView description = view.findViewById(R.id.accountPlanPlanDescription);
        description.setText(tier == ServiceTier.PRO
                ? R.string.account_plan_pro_description : R.string.account_plan_plus_description);

        // Buttons exist only for 1, 3 and 12 months; each is hidden when the tier has no plan of
        // that length and bold with a background when it matches the chosen plan.
        int[] periodViews = {R.id.accountPlanPeriodMonth, R.id.accountPlanPeriodQuarter, R.id.accountPlanPeriodYear};
        int[] periodMonths = {1, 3, 12};
        List<PlanState> tierPlans = plansForTier(plans, tier);
        for (int index = 0; index < periodViews.length; index++) {
            TextView periodView = view.findViewById(periodViews[index]);
            int months = periodMonths[index];
            periodView.setVisibility(findPlan(tierPlans, months) == null ? View.GONE : View.VISIBLE);
            periodView.setSelected(selected.months == months);
            periodView.setBackgroundResource(selected.months == months ? R.drawable.bg_membership_period_selected : android.R.color.transparent);
            periodView.setTypeface(null, selected.months == months ? Typeface.BOLD : Typeface.NORMAL);
            // On a card that is not the selected tier, a tap first swipes to that card; only on
            // the selected card does it store the period and rebind.
            periodView.setOnClickListener(cardView -> {
                if (option != selectedTier) {
                    selectTier(option);
                    return;
                }
                selectedPeriods.put(tier, months);
                selectedPlan = selectedPlanForTier(tier);
                bindPlanCard(view, option);
                planPager.requestLayout();
            });
        }
        TextView price = view.findViewById(R.id.accountPlanPlanPrice);
        price.setText(formatCents(selected.priceCents));
        TextView periodText = view.findViewById(R.id.accountPlanPricePeriod);
        periodText.setText(selected.months == 12 ? R.string.account_plan_price_year
                : selected.months == 3 ? R.string.account_plan_price_quarter : R.string.account_plan_price_month);
        TextView note = view.findViewById(R.id.accountPlanPlanNote);
        // The monthly average is the price over the months, rounded to a cent, e.g. 29900 over 12
        // gives 2492, shown as ¥24.92; Math.max keeps a zero-month plan from dividing by zero.
        String noteText = getString(R.string.account_plan_average_month, formatCents(Math.round((double)
                selected.priceCents / Math.max(1, selected.months))));
        // The saving compares against the monthly plan times the months: 3000 × 12 = 36000 against
        // 29900 gives round(6100 × 100 / 36000) = 17 percent; no saving is added when the longer
        // plan is not cheaper.
        PlanState monthly = findPlan(tierPlans, 1);
        if (monthly != null && selected.months > 1) {
            long baseline = monthly.priceCents * selected.months;
                            if (baseline > selected.priceCents) noteText += " · " + getString(R.string.account_plan_saving, (int) Math.round((baseline - selected.priceCents) * 100.0 / baseline));
        }
        // The note is shown only for plans longer than one month.
        note.setText(noteText); note.setVisibility(selected.months > 1 ? View.VISIBLE : View.GONE);
        TextView credits = view.findViewById(R.id.accountPlanPlanCredits);
        credits.setText(getString(R.string.account_plan_plan_credits, formatCredits(selected.quotaUnits)));

        // A trial, scheduled or missing entitlement is not a paid member, so those users see the
        // plain choose text.
        boolean activePaidMember = entitlement != null && entitlement.kind != null
                && entitlement.status == SubscriptionStatus.ACTIVE
                && entitlement.serviceTier != ServiceTier.TRIAL;
        // Tiers are mapped by enum name, so valueOf throws if SubscriptionTier lacks a constant
        // with the same name.
        SubscriptionTier chosenTier = SubscriptionTier.valueOf(tier.name());
        SubscriptionTier currentTier = activePaidMember
                ? SubscriptionTier.valueOf(entitlement.serviceTier.name()) : null;
        TextView action = view.findViewById(R.id.accountPlanPlanAction);
        TextView policy = view.findViewById(R.id.accountPlanPolicy);
        // The same tier offers renewal, a higher tier an upgrade, and a lower tier adds credits
        // with the downgrade note.
        if (activePaidMember && chosenTier == currentTier) {
            action.setText(getString(R.string.account_plan_renew, tierName));
            policy.setText(R.string.account_plan_renew_note);
        } else if (activePaidMember && chosenTier.higherThan(currentTier)) {
            action.setText(getString(R.string.account_plan_upgrade, tierName));
            policy.setText(R.string.account_plan_upgrade_note);
        } else if (activePaidMember && currentTier.higherThan(chosenTier)) {
            action.setText(R.string.account_plan_add_credits);
            policy.setText(R.string.account_plan_downgrade_note);
        } else {
            action.setText(getString(R.string.account_plan_plan_choose, tierName));
            policy.setText(R.string.account_plan_start_note);
        }
        ActionUi.primary(action);
        // Disabled while payment is unavailable or a purchase is being prepared; the preparing
        // text appears only on the selected tier's card.
        action.setEnabled(paymentAvailable && !preparingPurchase);
        if (!paymentAvailable) action.setText(R.string.account_plan_payment_unavailable);
        else if (preparingPurchase && option == selectedTier) action.setText(R.string.account_plan_order_preparing);
        // A tap on a card that is not selected only swipes to it; on the selected card it
        // recomputes the plan and starts the purchase.
        action.setOnClickListener(view2 -> {
            if (option != selectedTier) {
                selectTier(option);
                return;
            }
            selectedPlan = selectedPlanForTier(tier);
            purchaseSelectedPlan();
        });
    }

    private void purchaseSelectedPlan() {
        // Ignores taps with no plan, while another purchase is being prepared, or when payment is
        // unavailable.
        if (selectedPlan == null || preparingPurchase || !paymentAvailable) return;
        PlanState plan = selectedPlan;
        // The account and client are captured up front, and the result is dropped if the session's
        // account has changed by the time it returns.
        String accountId = session.accountId();
        ApiClient api = session.api();
        // The flag is set and cards rebound before the request, so every action button disables at
        // once.
        preparingPurchase = true;
        applyPlanSelection();
        io.execute(() -> {
            try {
                String orderId = SubscriptionCheckoutFlow.prepare(
                        this, api, accountId, plan.id, plan.code, false);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !accountId.equals(session.accountId())) return;
                    preparingPurchase = false;
                    applyPlanSelection();
                    try {
                        // A failure to launch the purchase screen becomes a notice instead of
                        // crashing.
                        purchase.launch(SubscriptionPurchaseActivity.resumeIntent(this, orderId));
                    } catch (RuntimeException error) {
                        AppNotice.show(this, getString(
                                R.string.account_plan_order_failed), true);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    preparingPurchase = false;
                    applyPlanSelection();
                    // The error is turned into a user message by ApiErrorMessages; the buttons are
                    // re-enabled first.
                    AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                });
            }
        });
    }

    /**
     * The free card hides the period picker, the action, the price period, the note and the
     * credits, and shows a fixed ¥0 price.
     */
    private void bindFreeCard(View view) {
        TextView titleView = view.findViewById(R.id.accountPlanPlanTitle);
        titleView.setText(R.string.account_plan_tier_free);
        titleView.setOnClickListener(cardView -> selectTier(PlanOption.FREE));
        view.setOnClickListener(cardView -> selectTier(PlanOption.FREE));
        view.findViewById(R.id.accountPlanPlanPicker).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.accountPlanPlanDescription)).setText(R.string.account_plan_free_description);
        view.findViewById(R.id.accountPlanPlanAction).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.accountPlanPlanPrice)).setText("¥0");
        view.findViewById(R.id.accountPlanPricePeriod).setVisibility(View.GONE);
        view.findViewById(R.id.accountPlanPlanNote).setVisibility(View.GONE);
        view.findViewById(R.id.accountPlanPlanCredits).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.accountPlanPolicy)).setText(R.string.account_plan_free_policy);
        bindBenefits(view, true);
    }

    private void bindBenefits(View view, boolean free) {
        // Manual features are always checked; the assistant features get a cross on the free card
        // and a check on paid cards.
        int[] manual = {R.id.accountPlanManualNotes, R.id.accountPlanManualLedger, R.id.accountPlanManualSchedule};
        int[] intelligent = {R.id.accountPlanAssistantBenefit, R.id.accountPlanFollowupBenefit, R.id.accountPlanReviewBenefit};
        for (int resource : manual) {
            ((TextView) view.findViewById(resource)).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_check, 0, 0, 0);
        }
        for (int resource : intelligent) {
            ((TextView) view.findViewById(resource)).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    free ? R.drawable.ic_close : R.drawable.ic_check, 0, 0, 0);
        }
    }

    private void showRulesDialog() {
        // Does nothing while the activity is closing or a rules dialog is already up, so repeated
        // taps open only one.
        if (isFinishing() || isDestroyed() || rulesDialog != null && rulesDialog.isShowing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_membership_rules, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        rulesDialog = dialog;
        dialogView.findViewById(R.id.membershipRulesClose).setOnClickListener(view -> dialog.dismiss());
        // Clearing the reference on dismiss lets onSaveInstanceState record the dialog as closed
        // and allows it to be opened again.
        dialog.setOnDismissListener(stale -> rulesDialog = null);
        dialog.show();
        // The window is sized after show; its width is the smaller of the screen less 40 dp and
        // 480 dp, e.g. density 3 and 1080 px give min(960, 1440) = 960 px.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float density = getResources().getDisplayMetrics().density;
            int horizontalMargin = Math.round(40 * density);
            int available = getResources().getDisplayMetrics().widthPixels - horizontalMargin;
            window.setLayout(Math.min(available, Math.round(480 * density)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private SubscriptionState subscriptionState(BillingApiDtos.Subscription subscription) {
        return new SubscriptionState(subscription.planId(), subscription.kind(),
                subscription.status(), subscription.cycleEnd(), subscription.serviceTier());
    }

    private UsageState usageState(BillingApiDtos.Usage usage) {
        return new UsageState(usage.remainingPercentage(), usage.belowOnePercent(),
                usage.cycleEnd(), usage.available(),
                usage.availableUnits(), usage.totalUnits(), usage.reservedUnits());
    }

    private List<PlanState> planStates(List<BillingApiDtos.Plan> loadedPlans) {
        return loadedPlans.stream().map(plan -> new PlanState(plan.id(), plan.code(),
                plan.displayName(), plan.priceCents(), plan.billingPeriodMonths(),
                plan.serviceTier(), plan.monthlyQuotaUnits())).toList();
    }

    /**
     * Returns the first plan with exactly that many months, or null.
     */
    private PlanState findPlan(List<PlanState> plans, int months) {
        for (PlanState candidate : plans) {
            if (candidate.months == months) return candidate;
        }
        return null;
    }

    private String formatDate(Instant instant) {
        // The date pattern comes from the app's copy table and is applied in the session's time
        // zone, not the device's.
        return DateTimeFormatter.ofPattern(SecretaryApp.copy("ui_me_copy_002"), Locale.getDefault())
                .withZone(ZoneId.of(session.timezone())).format(instant);
    }

    /**
     * Always two decimals with a yen sign, e.g. 12345 cents becomes ¥123.45 in an English locale.
     */
    private String formatCents(long cents) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return "¥" + format.format(BigDecimal.valueOf(cents, 2));
    }

    private static String requiredText(JSONObject object, String field, String scope) {
        Object value = object == null ? null : object.opt(field);
        if (value instanceof String text && !text.trim().isBlank()) return text.trim();
        throw invalid(scope + " " + field);
    }

    private static long integral(JSONObject object, String field, String scope) {
        Object value = object == null ? null : object.opt(field);
        if (value instanceof Number number && Double.isFinite(number.doubleValue())
                && number.doubleValue() == number.longValue()) return number.longValue();
        throw invalid(scope + " " + field);
    }

    private static boolean requiredBoolean(JSONObject object, String field, String scope) {
        // Accepts only a real JSON boolean; a missing field or the string "true" throws.
        if (object != null && object.opt(field) instanceof Boolean) return object.optBoolean(field);
        throw invalid(scope + " " + field);
    }

    private static Instant parseInstant(JSONObject object, String field, String scope) {
        try {
            return Instant.parse(requiredText(object, field, scope));
        } catch (RuntimeException error) {
            throw invalid(scope + " " + field);
        }
    }

    private static Instant optionalInstant(JSONObject object, String field, String scope) {
        return object == null || object.isNull(field) ? null : parseInstant(object, field, scope);
    }

    /**
     * The message names the scope and field, e.g. "account plan cache paymentAvailable response is
     * invalid".
     */
    private static IllegalStateException invalid(String scope) {
        return new IllegalStateException(scope + " response is invalid");
    }
}
