package com.valsaro.metrorbt.ui.main.people;

import android.app.Activity;
import android.text.TextUtils;

import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;

import java.util.List;

/**
 * Single-choice tone list for a person's special day, grouped like the every-day list: music
 * (purchased music and jukebox tones, then the ring ring ring tone), status tones and the user's
 * own recordings. There is no shuffle on a special day, so exactly one tone (or none) is chosen.
 *
 * The initial choice is the first tone whose id is in the given list. A tap chooses the tone and
 * passes it to the onClickListener at once.
 */
public class SetExpandableShuffleMusicListAdapterForSpecialDay extends SetExpandableShuffleMusicListAdapter {

    /**
     * Told of every new choice.
     */
    public interface onClickListener {
        void onClick(IRbt rbt);
    }

    private final onClickListener mOnClickListener;

    private IRbt mSelectedRbt;

    public SetExpandableShuffleMusicListAdapterForSpecialDay(Activity activity, List<String> rbtIds, onClickListener listener) {
        super(activity, false);
        mOnClickListener = listener;
        mSelectedRbt = findFirst(rbtIds);
    }

    /**
     * Empty ids (an empty placeholder tone) match nothing. Ids match without regard to case.
     */
    private IRbt findFirst(List<String> ids) {
        if (ids == null) {
            return null;
        }
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            for (int group = 0; group < getGroupCount(); group++) {
                for (int child = 0; child < getChildrenCount(group); child++) {
                    IRbt rbt = (IRbt) getChild(group, child);
                    if (rbt.getId() != null && rbt.getId().equalsIgnoreCase(id)) {
                        return rbt;
                    }
                }
            }
        }
        return null;
    }

    @Override
    boolean isChecked(IRbt rbt) {
        return mSelectedRbt != null && mSelectedRbt.equals(rbt);
    }

    @Override
    void onToneRowClicked(IRbt rbt) {
        if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
            return;
        }
        mSelectedRbt = rbt;
        if (mOnClickListener != null) {
            mOnClickListener.onClick(rbt);
        }
        notifyDataSetChanged();
    }

    /**
     * The chosen tone as a list of one, or an empty list when nothing is chosen. Returns a new
     * list on each call.
     */
    @Override
    public IRbtList getSelectedRbtList() {
        IRbtList list = new RbtList();
        if (mSelectedRbt != null) {
            list.addRbt(mSelectedRbt);
        }
        return list;
    }
}
