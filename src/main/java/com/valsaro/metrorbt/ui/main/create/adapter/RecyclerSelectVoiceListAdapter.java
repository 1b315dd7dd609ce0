/*
 * Shows the voices supplied by the TTS controller as a list, lets the user mark one as selected,
 * and lets each row speak a short preview. The selection is kept as a voice name plus the matching
 * Voice object; clicking a row or calling setSelectedItemId updates both and then rebinds every
 * row so its toggle matches. Previews use a private TextToSpeech instance created in the
 * constructor. Play clicks do nothing until that engine reports successful init, and closeTts
 * releases the engine when the list is no longer needed.
 */
package com.valsaro.metrorbt.ui.main.create.adapter;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;

import java.util.List;
import java.util.Locale;

public class RecyclerSelectVoiceListAdapter extends RecyclerView.Adapter {
    /**
     * Held as an Activity rather than a plain Context because runOnUiThread is needed to reset
     * play buttons from TTS callbacks.
     */
    private Activity mContext;
    private ItemClickListener mItemClickListener;
    private LayoutInflater mLayoutInflater;
    /**
     * Rows compare this name to Voice.getName ignoring case to decide whether their selection
     * toggle is checked.
     */
    private String mSelectedItemId;
    private Voice mSelectedItem;

    private List<Voice> mVoiceList;
    private TextToSpeech mTts;

    private AndroidTtsController mAndroidTtsController;

    /**
     * Set by the TTS init callback; while false, a play click just unchecks its button and
     * returns.
     */
    private boolean mIsReadyTts;

    /**
     * The button and adapter position of the latest preview, used to uncheck a different row's
     * button and to tell a stop click from a new preview.
     */
    private ToggleButton mPrevStartBtnPlay = null;
    private int mPrevPreviewVoiceIndex = -1;

    public RecyclerSelectVoiceListAdapter(Activity context, AndroidTtsController androidTtsController, ItemClickListener listener) {
        this.mContext = context;
        this.mItemClickListener = listener;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mAndroidTtsController = androidTtsController;
        this.mVoiceList = androidTtsController.getVoiceList();
        this.mSelectedItemId = null;
        this.mSelectedItem = null;

        mIsReadyTts = false;
        // Engine init is asynchronous and requests a specific engine package; if init fails,
        // readiness stays false and previews never play.
        this.mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) return;
                // setVoice is called before each preview and sets the voice actually used.
                mTts.setLanguage(Locale.US);
                mIsReadyTts = true;
            }
        }, "com.google.android.tts");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's layout params are not resolved against the
        // RecyclerView.
        View view = mLayoutInflater.inflate(R.layout.layout_select_voice_list_item, null);
        return new LanguageListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Voice item = mVoiceList.get(position);
        final LanguageListItemViewHolder viewHolder = (LanguageListItemViewHolder) holder;

        viewHolder.tvTitle.setText(mAndroidTtsController.getVoiceTitle(item.getName()));
        // Set in both branches because holders are recycled and would otherwise keep the state of
        // an earlier row.
        if (mSelectedItemId.equalsIgnoreCase(item.getName())) {
            viewHolder.btnSelection.setChecked(true);
        } else {
            viewHolder.btnSelection.setChecked(false);
        }

        // Updating the selection and rebinding all rows clears the toggle on the previously
        // selected row.
        viewHolder.rlItemSelectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedItemId = item.getName();
                mSelectedItem = item;
                notifyDataSetChanged();
            }
        });

        viewHolder.tvInitial.setText(UiUtils.makeOneAlphabetInitial(mAndroidTtsController.getVoiceTitle(item.getName())));

        viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsReadyTts) {
                    viewHolder.btnPlay.setChecked(false);
                    return;
                }

                // Only one preview plays at a time, so another row's checked play button is
                // cleared.
                if(mPrevStartBtnPlay!=null) {
                    if(viewHolder.btnPlay!=mPrevStartBtnPlay)
                        mPrevStartBtnPlay.setChecked(false);
                }
                // If the engine is idle, the preview starts. If it is speaking another row's
                // preview, that is stopped and this one starts. If it is speaking this row's
                // preview, it only stops. Example: row 2 is speaking and row 2 is clicked, so
                // needRestart becomes false.
                boolean needRestart = true;
                if(mTts.isSpeaking()) {
                    mTts.stop();
                    if(mPrevPreviewVoiceIndex==position) {
                        needRestart = false;
                    }
                }

                if(needRestart) {
                    // Rate and pitch are reset to 1.0 so each preview uses the voice's default
                    // sound.
                    mTts.setSpeechRate(1.f);
                    mTts.setPitch(1.f);
                    mTts.setVoice(item);
                    // The listener is replaced for each preview. Its callbacks arrive off the UI
                    // thread, so button updates are posted back with runOnUiThread.
                    mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {

                        }

                        @Override
                        public void onDone(String utteranceId) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.btnPlay.setChecked(false);
                                }
                            });

                        }

                        @Override
                        public void onError(String utteranceId) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.btnPlay.setChecked(false);
                                }
                            });
                        }
                    });
                    String myText1 = "This is " + mAndroidTtsController.getVoiceTitle(item.getName());
                    mPrevPreviewVoiceIndex = position;
                    // QUEUE_FLUSH drops any pending speech. "preview" is the utterance id passed
                    // to the progress callbacks.
                    mTts.speak(myText1, TextToSpeech.QUEUE_FLUSH, null, "preview");
                    mPrevStartBtnPlay = viewHolder.btnPlay;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVoiceList.size();
    }

    public interface ItemClickListener {
        void onClickListItem(int clickIndex);
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public Voice getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Takes the first voice whose name matches ignoring case; if none matches, mSelectedItem keeps
     * its earlier value while the id changes.
     */
    public void setSelectedItemId(String voiceName) {
        mSelectedItemId = voiceName;

        for (Voice item: mVoiceList) {
            if(item.getName().equalsIgnoreCase(mSelectedItemId)) {
                mSelectedItem = item;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stops speech and shuts the engine down; call this when the screen holding the list is
     * finished.
     */
    public void closeTts() {
        if(mTts!=null) {
            mTts.stop();
            mTts.shutdown();
        }
    }

    /**
     * Looks up the row's child views once so bind calls can reuse them.
     */
    static class LanguageListItemViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rlItemSelectable;
        ImageView ivProfile;
        TextView tvInitial;
        TextView tvTitle;
        TextView tvArtist;
        ToggleButton btnPlay;
        ToggleButton btnSelection;

        public LanguageListItemViewHolder(View itemView) {
            super(itemView);
            rlItemSelectable = itemView.findViewById(R.id.rlItemSelectable);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvInitial = itemView.findViewById(R.id.tvInitial);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvArtist = itemView.findViewById(R.id.tvArtist);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnSelection = itemView.findViewById(R.id.btnSelection);
        }
    }
}
