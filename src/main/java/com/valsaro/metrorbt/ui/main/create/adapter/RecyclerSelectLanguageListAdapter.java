/*
 * Shows TTS locales in a list where one can be selected, each shown and keyed by the title from
 * TtsUtil.getLocaleTitle. The first locale is selected when the adapter is built. A row click
 * stores both the title and the Locale and redraws every row. Rows are checked by Locale equality,
 * while setSelectedItemId matches titles case-insensitively.
 */
package com.valsaro.metrorbt.ui.main.create.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.tts.TtsUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The adapter for the Recycler View which selects language of Tts.
 */

public class RecyclerSelectLanguageListAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ItemClickListener mItemClickListener;
    private ArrayList<Locale> mLanguageList;
    private String mSelectedItemId;
    private Locale mSelectedItem;

    public RecyclerSelectLanguageListAdapter(Context context, ArrayList<Locale> languageList, ItemClickListener listener) {
        mContext = context;
        mItemClickListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mLanguageList = languageList;
        // Preselects the first locale; an empty list throws IndexOutOfBoundsException here.
        mSelectedItemId = TtsUtil.getLocaleTitle(mLanguageList.get(0));
        mSelectedItem = mLanguageList.get(0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.layout_select_language_list_item, null);
        return new LanguageListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Locale item = mLanguageList.get(position);    // Locale
        final LanguageListItemViewHolder viewHolder = (LanguageListItemViewHolder) holder;

        viewHolder.tvTitle.setText(TtsUtil.getLocaleTitle(item));

        // Compares Locale objects with equals, not the stored title, so mSelectedItemId plays no
        // part in drawing the rows.
        if (mSelectedItem.equals(item)) {
            viewHolder.btnSelection.setChecked(true);
        } else {
            viewHolder.btnSelection.setChecked(false);
        }

        viewHolder.rlItemSelectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the title as the id so getSelectedItemId and setSelectedItemId work with
                // the same key form.
                mSelectedItemId = TtsUtil.getLocaleTitle(item);
                mSelectedItem = item;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLanguageList.size();
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public Locale getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * If no title matches, mSelectedItem keeps its earlier locale, so the checked row and
     * getSelectedItemId can then disagree.
     */
    public void setSelectedItemId(String selectedItemId) {
        mSelectedItemId = selectedItemId;
        for (Locale item : mLanguageList) {
            if (TtsUtil.getLocaleTitle(item).equalsIgnoreCase(mSelectedItemId)) {
                mSelectedItem = item;
                break;
            }
        }

        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onClickListItem(int position);
    }

    static class LanguageListItemViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rlItemSelectable;
        TextView tvTitle;
        ToggleButton btnSelection;

        public LanguageListItemViewHolder(@NonNull View itemView) {
            super(itemView);

            rlItemSelectable = (ViewGroup) itemView.findViewById(R.id.rlItemSelectable);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            btnSelection = (ToggleButton) itemView.findViewById(R.id.btnSelection);
        }
    }
}
