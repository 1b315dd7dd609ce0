/*
 * Shows the voices of the controller's current TTS language in a list where one row can be
 * selected and each voice can be previewed aloud. Selection is keyed by voice name, compared
 * case-insensitively. A preview tap stops any speech, sets rate, pitch and voice on
 * GCPTtsController, then calls prepareSpeak with a short sentence. The listener records which row
 * started and unchecks that row's toggle on completion or failure. mPrevStartBtnPlay and
 * mPrevPreviewVoiceIndex are shared by all rows, so a new preview unchecks the previous row's
 * button and a second tap on a speaking row only stops it.
 */
package com.valsaro.metrorbt.ui.main.create.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;
import com.valsaro.metrorbt.ui.tts.gcp.GCPVoice;

import java.util.List;

/**
 * The adapter for the Recycler View which selects Voices in TTS screen
 */

public class RecyclerSelectGCPVoiceListAdapter extends RecyclerView.Adapter {
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private ItemClickListener mItemClickListener;
    private GCPTtsController mGCPTtsController;
    private List<GCPVoice> mVoiceList;
    private String mSelectedItemId;
    private GCPVoice mSelectedItem;

    /**
     * Holds a view rather than a position, so after recycling this toggle may be showing a
     * different row.
     */
    private ToggleButton mPrevStartBtnPlay = null; // add a member variable to cache the reference to the ToggleButton
    /**
     * -1 means no preview has started yet; bind uses it so that only the row whose preview is
     * speaking shows as playing.
     */
    private int mPrevPreviewVoiceIndex = -1;

    public RecyclerSelectGCPVoiceListAdapter(Activity context, GCPTtsController ttsController, ItemClickListener listener) {
        mContext = context;
        mItemClickListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mGCPTtsController = ttsController;
        // The voice list is read once here and is not fetched again by this adapter.
        mVoiceList = mGCPTtsController.getCurrentLanguageVoiceList();

        mSelectedItemId = null;
        mSelectedItem = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.layout_select_voice_list_item, null);
        return new LanguageListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final GCPVoice item = mVoiceList.get(position);
        final LanguageListItemViewHolder viewHolder = (LanguageListItemViewHolder) holder;

        viewHolder.tvTitle.setText(mGCPTtsController.getVoiceTitle(item.getName()));

        if (item.getName().equalsIgnoreCase(mSelectedItemId)) {
            viewHolder.btnSelection.setChecked(true);
        } else {
            viewHolder.btnSelection.setChecked(false);
        }

        viewHolder.rlItemSelectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedItemId = item.getName();
                mSelectedItem = item;
                notifyDataSetChanged();
            }
        });

        viewHolder.tvInitial.setText(UiUtils.makeOneAlphabetInitial(mGCPTtsController.getVoiceTitle(item.getName())));
        // Checked only if this position started the last preview and the controller is still
        // speaking, which keeps recycled holders from showing stale play state.
        viewHolder.btnPlay.setChecked(mPrevPreviewVoiceIndex == position && mGCPTtsController.isSpeaking());


        viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a different row's button is tapped, the previously started row's toggle is
                // turned off by hand.
                if (mPrevStartBtnPlay != null && viewHolder.btnPlay != mPrevStartBtnPlay) {
                    mPrevStartBtnPlay.setChecked(false); // set the isChecked member variable of the ToggleButton to false
                }


                // A tap while speaking always stops first. Tapping the row that is speaking ends
                // there, so the tap works as a stop. With row 2 playing, tapping row 2 stops it,
                // while tapping row 5 stops row 2 and then previews row 5's voice.
                if (mGCPTtsController.isSpeaking()) {
                    mGCPTtsController.previewStop();
                    if(mPrevPreviewVoiceIndex==position) return;
                }

                // Fixed rate and pitch make every preview sound the same, whatever earlier
                // settings the controller held.
                mGCPTtsController.setRate(1.0F);
                mGCPTtsController.setPitch(0.0F);
                mGCPTtsController.setVoice(item.getName());
                String previewSpeechString = "This is " + mGCPTtsController.getVoiceTitle(item.getName());

                // For this language the sentence is Spanish and ends with the last two characters
                // of the voice title, for example "... voz B2" for a title ending in "B2". A title
                // shorter than two characters would make substring throw
                // StringIndexOutOfBoundsException.
                if (mGCPTtsController.getCurrentLanguageTitle().equalsIgnoreCase("Spanish (United States)")) {
                    String vTitle = mGCPTtsController.getVoiceTitle(item.getName());
                    previewSpeechString = "Esta es la opción de voz " + vTitle.substring( vTitle.length()-2, vTitle.length());
                }

                mGCPTtsController.prepareSpeak(previewSpeechString, false, new GCPTtsController.IPreviewListener() {
                    @Override
                    public void onStartPreviewPrepare() {
                        // The index and button are recorded only when preparation begins, not when
                        // the tap happens.
                        mPrevPreviewVoiceIndex =position;
                        mPrevStartBtnPlay = viewHolder.btnPlay;
                    }

                    @Override
                    public void onPlayPreviewSentence(String sentenceId, int utteranceId) {
                    }

                    @Override
                    public void onEndPreviewPrepare() {

                    }

                    @Override
                    public void onCompletePreviewSentence(String sentenceId, int utteranceId) {
                        // Completion and failure both uncheck the button of the holder captured at
                        // bind time.
                        viewHolder.btnPlay.setChecked(false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        viewHolder.btnPlay.setChecked(false);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVoiceList.size();
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public GCPVoice getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Uses the first case-insensitive name match; if none matches, mSelectedItem keeps its earlier
     * voice while the id changes.
     */
    public void setSelectedItemId(String selectedItemId) {
        mSelectedItemId = selectedItemId;
        for (GCPVoice item : mVoiceList) {
            if (item.getName().equalsIgnoreCase(mSelectedItemId)) {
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
        ImageView ivProfile;
        TextView tvInitial;
        TextView tvTitle;
        TextView tvArtist;
        ToggleButton btnPlay;
        ToggleButton btnSelection;

        public LanguageListItemViewHolder(@NonNull View itemView) {
            super(itemView);

            rlItemSelectable = (ViewGroup) itemView.findViewById(R.id.rlItemSelectable);
            ivProfile = (ImageView) itemView.findViewById(R.id.ivProfile);
            tvInitial = (TextView) itemView.findViewById(R.id.tvInitial);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvArtist = (TextView) itemView.findViewById(R.id.tvArtist);
            btnPlay = (ToggleButton) itemView.findViewById(R.id.btnPlay);
            btnSelection = (ToggleButton) itemView.findViewById(R.id.btnSelection);
        }
    }

    /**
     * Stops a preview that is still speaking, and does nothing if the controller is null or
     * silent.
     */
    public void closeTts(){
        if(mGCPTtsController!=null && mGCPTtsController.isSpeaking()){
            mGCPTtsController.previewStop();
        }
    }

}
