/*
 * Plain stand-in for the host messenger app's LaunchActivity. It does the host's part for
 * DeepSeeg and no more: it seeds the default subscription, hosts BaseFragments under their
 * ActionBar, hands VIEW intents to the payment return handler, presents the node list for
 * PRESENT_NODE_LIST, and otherwise shows a home list with the screens the host offers.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cybetro.deepseeg.account.DeepseegPaymentReturnHandler;
import com.cybetro.deepseeg.account.DeepseegRentalRenewBottomSheet;
import com.cybetro.deepseeg.onboarding.RomGuideActivity;
import com.cybetro.deepseeg.subscription.data.SubscriptionRepository;
import com.cybetro.deepseeg.subscription.ui.AddSubscriptionFragment;
import com.cybetro.deepseeg.subscription.ui.NodeListFragment;
import com.cybetro.deepseeg.vpnui.DeepseegVpnSettingsFragment;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

public class LaunchActivity extends Activity {
    public static final String ACTION_PRESENT_NODE_LIST = "com.cybetro.deepseeg.PRESENT_NODE_LIST";

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        new SubscriptionRepository(this).seedDefaultIfEmpty();
        presentFragment(new HomeFragment());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_PRESENT_NODE_LIST.equals(intent.getAction())) {
            presentFragment(new NodeListFragment());
        } else if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            DeepseegPaymentReturnHandler.handle(this, intent);
        }
    }

    public boolean presentFragment(BaseFragment fragment) {
        fragmentsStack.add(fragment);
        show(fragment);
        return true;
    }

    public void removeFragment(BaseFragment fragment) {
        boolean wasTop = !fragmentsStack.isEmpty() && fragmentsStack.get(fragmentsStack.size() - 1) == fragment;
        fragmentsStack.remove(fragment);
        if (fragmentsStack.isEmpty()) {
            finish();
        } else if (wasTop) {
            show(fragmentsStack.get(fragmentsStack.size() - 1));
        }
    }

    public BaseFragment getTopFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /**
     * Only the newly shown fragment gets onResume here, and the fragment it covers never gets
     * onPause, unlike the host app's action bar layout, which pauses the fragment it covers when a
     * new one is presented.
     */
    private void show(BaseFragment fragment) {
        View content = fragment.attach(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(fragment.getActionBar());
        page.addView(content, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        container.removeAllViews();
        container.addView(page);
        fragment.onResume();
    }

    /**
     * The top fragment is popped without being asked first, unlike the host app, whose layout lets
     * the top fragment's onBackPressed consume the press.
     */
    @Override
    public void onBackPressed() {
        if (fragmentsStack.size() > 1) {
            removeFragment(getTopFragment());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    /** The host's home list: an entry for each DeepSeeg screen the host offers. */
    public static class HomeFragment extends BaseFragment {
        @Override
        public View createView(Context context) {
            actionBar.setTitle("DeepSeeg");
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
            list.addView(entry(context, "添加 VPN 订阅", v -> presentFragment(new AddSubscriptionFragment())));
            list.addView(entry(context, "DeepSeeg VPN 设置", v -> presentFragment(new DeepseegVpnSettingsFragment())));
            if (DeepseegRentalRenewBottomSheet.hasCurrentRental(context)) {
                list.addView(entry(context, "租号状态", v -> DeepseegRentalRenewBottomSheet.showForCurrentRental(getParentActivity())));
            }
            fragmentView = list;
            return list;
        }

        private static TextSettingsCell entry(Context context, String text, View.OnClickListener listener) {
            TextSettingsCell cell = new TextSettingsCell(context);
            cell.setBackgroundDrawable(Theme.getSelectorDrawable(true));
            cell.setText(text, true);
            cell.setOnClickListener(listener);
            return cell;
        }

        @Override
        public void onResume() {
            RomGuideActivity.presentIfNeeded(this);
        }
    }
}
