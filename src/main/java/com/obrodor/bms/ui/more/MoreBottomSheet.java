/*
 * Presents a bottom sheet of navigation rows, each of which closes the sheet and then opens a
 * section of the app. Most rows call a method on the hosting MainActivity, so the sheet must be
 * shown from that activity or the cast fails when a row is tapped. The invoice-maker row instead
 * starts its activity directly from the sheet.
 */
package com.obrodor.bms.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.ui.invoicemaker.InvoiceMakerActivity;

public class MoreBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated without being attached, because the dialog fragment places it in
        // the sheet itself.
        return inflater.inflate(R.layout.bottom_sheet_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each row dismisses the sheet before navigating so it isn't left open over the newly
        // opened section.
        view.findViewById(R.id.rowCustomers).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openCustomers();
        });
        view.findViewById(R.id.rowPurchases).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openPurchases();
        });
        view.findViewById(R.id.rowSuppliers).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openSuppliers();
        });
        view.findViewById(R.id.rowExpenses).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openExpenses();
        });
        view.findViewById(R.id.rowSettings).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openSettings();
        });
        view.findViewById(R.id.rowPremium).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openPremium();
        });
        view.findViewById(R.id.rowReports).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openReports();
        });
        view.findViewById(R.id.rowInvoiceMaker).setOnClickListener(v -> {
            dismiss();
            // Unlike the other rows, no MainActivity method is involved: the sheet's own context
            // launches InvoiceMakerActivity as a new screen.
            startActivity(new Intent(requireContext(), InvoiceMakerActivity.class));
        });
        view.findViewById(R.id.rowDiary).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openDiary();
        });
        view.findViewById(R.id.rowComplaints).setOnClickListener(v -> {
            dismiss();
            ((MainActivity) requireActivity()).openComplaints();
        });
    }
}
