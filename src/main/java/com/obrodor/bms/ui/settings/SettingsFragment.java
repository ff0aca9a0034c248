/*
 * Shows the user and business names from the session, plus a row of currency chips built in code,
 * one for each fixed symbol. Tapping a chip saves that symbol to the session and rebuilds the row
 * so the highlight moves. Tapping the business row opens the setup screen.
 */
package com.obrodor.bms.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obrodor.bms.R;
import com.obrodor.bms.ui.setup.BusinessSetupActivity;
import com.obrodor.bms.utils.SessionManager;

/**
 * Shows the user and business names kept in the session, lets the user pick the currency symbol
 * that every amount is prefixed with, and opens the business setup screen to change the profile.
 */
public class SettingsFragment extends Fragment {

    /**
     * The chips appear on screen in the order of this array.
     */
    private static final String[] CURRENCIES = {"৳", "$", "₹", "€"};

    private SessionManager session;
    private LinearLayout currencyContainer;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = new SessionManager(requireContext());

        TextView tvUserName = view.findViewById(R.id.tvUserName);
        TextView tvBizName  = view.findViewById(R.id.tvBizName);
        currencyContainer   = view.findViewById(R.id.currencyContainer);

        String name = session.getUserName();
        // An empty name from the session shows a dash instead of a blank line.
        tvUserName.setText(name.isEmpty() ? "—" : name);
        String biz = session.getBizName();
        tvBizName.setText(biz.isEmpty() ? "—" : biz);

        buildCurrencies();

        // The names above are read only in onViewCreated, so a change made on the setup screen
        // shows once this view is created again.
        view.findViewById(R.id.layoutBusiness).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), BusinessSetupActivity.class)));
    }

    /**
     * All chips are rebuilt so that only the chip of the stored currency is highlighted.
     */
    private void buildCurrencies() {
        // Clearing first keeps exactly four chips after each rebuild instead of adding more each
        // time.
        currencyContainer.removeAllViews();
        // If the stored symbol is not one of the four, no chip is highlighted.
        String current = session.getCurrency();
        for (final String symbol : CURRENCIES) {
            TextView chip = new TextView(requireContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMarginEnd(6); chip.setLayoutParams(p);
            chip.setText(symbol); chip.setTextSize(16);
            chip.setPadding(28, 9, 28, 9);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            boolean sel = symbol.equals(current);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            // saveCurrency uses apply, which updates SharedPreferences in memory at once, so
            // getCurrency in the rebuild already returns the new symbol.
            chip.setOnClickListener(v -> { session.saveCurrency(symbol); buildCurrencies(); });
            currencyContainer.addView(chip);
        }
    }
}
