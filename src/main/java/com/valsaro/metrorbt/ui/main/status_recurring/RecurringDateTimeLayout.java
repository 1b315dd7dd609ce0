/*
 * A compound Android view for editing a weekly recurring time window: seven weekday toggles, a
 * start and an end time, and an all-day switch, all backed by one RecurringDateTime model. Each
 * constructor first builds a fresh model (no days picked, both times at midnight), then inflates a
 * layout into itself and attaches the day and all-day click handlers, which write straight into
 * that model. Public setters update the model first and then call the matching draw method to
 * bring the labels in line. Callers open their own time pickers through setTimeClickListeners and
 * pass the chosen values back through setStartTime and setEndTime.
 */
package com.valsaro.metrorbt.ui.main.status_recurring;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RecurringDateTimeLayout extends LinearLayout
{
    /**
     * Parse pattern for the default midnight value, and the display pattern for regions other than
     * DE: 12-hour, zero-padded, with an AM/PM marker, e.g. "02:30 PM".
     */
    private static String TIME_FORMAT_hh_mm_aa = "hh:mm aa";
    /**
     * Display pattern used when UiUtils.isRegionDE() is true: 24-hour, zero-padded, e.g. "14:30".
     */
    private static String TIME_FORMAT_HH_mm = "HH:mm";
    /**
     * Parse pattern for the int-based setters; the unpadded hour lets "9:5" parse as 09:05.
     */
    private static String TIME_FORMAT_H_mm = "H:mm";
    /**
     * Root returned by inflate; because this layout is passed as the parent, the result is this
     * layout itself, so every findViewById searches the inflated children.
     */
    private View view;
    /**
     * Model that the click handlers, setters and draw methods all read and write; setDateTime and
     * resetView replace it entirely, so a reference taken earlier from getDateTime stops tracking
     * the view after either call.
     */
    private RecurringDateTime dateTime;

    /**
     * A positive resPanelId inflates that layout instead of the default one; it must contain every
     * view id that setClickEvents and the draw methods look up, because each is cast and used
     * without a null check.
     */
    public RecurringDateTimeLayout(Context cxt, int resPanelId)
    {
        super(cxt);
        // The model is created before inflation so it already exists by the time any handler or
        // draw method reads it.
        initVariables();

        if (resPanelId > 0)
            addMainView(resPanelId);
        else
            addMainView();
    }

    /**
     * The XML-inflated constructors always use the default layout resource.
     */
    public RecurringDateTimeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initVariables();
        addMainView();
    }

    public RecurringDateTimeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initVariables();
        addMainView();
    }

    /**
     * Builds a new model with all seven day entries set to false; drawDays relies on all seven
     * keys being present, since it skips drawing when the map has fewer than seven.
     */
    private void initVariables()
    {
        dateTime = new RecurringDateTime();
        dateTime.days = new HashMap<RecurringDateTime.DAY, Boolean>();
        dateTime.days.put(RecurringDateTime.DAY.SUN, false);
        dateTime.days.put(RecurringDateTime.DAY.MON, false);
        dateTime.days.put(RecurringDateTime.DAY.TUE, false);
        dateTime.days.put(RecurringDateTime.DAY.WED, false);
        dateTime.days.put(RecurringDateTime.DAY.THU, false);
        dateTime.days.put(RecurringDateTime.DAY.FRI, false);
        dateTime.days.put(RecurringDateTime.DAY.SAT, false);
        dateTime.startDate = getDefaultDate();
        dateTime.endDate = getDefaultDate();
    }

    /**
     * Parsing "12:00 AM" with only time fields yields midnight on the epoch day in the default
     * time zone; if parsing ever fails, the current instant is used instead so callers never get
     * null.
     */
    private Date getDefaultDate()
    {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.US);

        try {
            date = dateFormat.parse("12:00 AM");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null)
            date = new Date();

        return date;
    }

    private void addMainView()
    {
        view = inflate(getContext(), R.layout.layout_recurring_time_setting, this);
        setClickEvents(view);
    }

    private void addMainView(int resPanelId)
    {
        view = inflate(getContext(), resPanelId, this);
        setClickEvents(view);
    }

    /**
     * Puts the model back to its defaults and redraws everything; the times are drawn with bEnable
     * false, so they show in the grey colour.
     */
    public void resetView()
    {
        initVariables();
        drawStartDate(false);
        drawEndDate(false);
        drawDays();
        drawAllDay();
    }

    /**
     * A null argument is ignored. Otherwise the caller's object is adopted as-is, so later day and
     * all-day clicks change that same object. Both times are drawn as enabled unless its isAllDay
     * is set.
     */
    public void setDateTime(RecurringDateTime dateTime)
    {
        if (dateTime == null) return;

        this.dateTime = dateTime;

        drawStartDate(true);
        drawEndDate(true);
        drawDays();
        drawAllDay();
    }

    public RecurringDateTime getDateTime()
    { return dateTime; }

    /**
     * A null date is ignored; otherwise the time is stored and redrawn as enabled, unless the
     * all-day flag is set.
     */
    public void setStartTime(Date date)
    {
        if (date == null) return;

        dateTime.startDate = date;

        drawStartDate(true);
    }

    /**
     * Joins the ints into text and parses it: for example, (9, 5) becomes "9:5" and then 09:05 on
     * the epoch day. A failed parse falls back to midnight instead of leaving the start time
     * unchanged.
     */
    public void setStartTime(int iHour, int iMin)
    {
        String strHour = String.valueOf(iHour);
        String strMin = String.valueOf(iMin);

        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_H_mm, Locale.US);

        try {
            date = dateFormat.parse(strHour + ":" + strMin);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null)
            date = getDefaultDate();

        setStartTime(date);
    }

    public Date getStartTime()
    { return dateTime.startDate; }

    /**
     * Shorthand that always draws the end time as enabled.
     */
    public void setEndTime(Date date)
    {
        setEndTime(date, true);
    }

    /**
     * A null date is ignored. With bEnable false the time is still stored and shown, but in grey,
     * and this call does not set endDateEnabled.
     */
    public void setEndTime(Date date, boolean bEnable)
    {
        if (date == null) return;

        dateTime.endDate = date;

        drawEndDate(bEnable);
    }

    public void setEndTime(int iHour, int iMin)
    {
        setEndTime(iHour, iMin, true);
    }

    /**
     * Same parse and midnight fallback as setStartTime(int, int), but bEnable is passed through to
     * control how the end time is drawn.
     */
    public void setEndTime(int iHour, int iMin, boolean bEnable)
    {
        String strHour = String.valueOf(iHour);
        String strMin = String.valueOf(iMin);

        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_H_mm, Locale.US);

        try {
            date = dateFormat.parse(strHour + ":" + strMin);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null)
            date = getDefaultDate();

        setEndTime(date, bEnable);
    }

    public Date getEndTime()
    { return dateTime.endDate; }

    /**
     * Both listeners must be non-null; if either one is null, neither label gets a listener and
     * any earlier listeners stay in place.
     */
    public void setTimeClickListeners(View.OnClickListener startListener, View.OnClickListener endListener)
    {
        if (view!= null && startListener != null && endListener != null)
        {
            view.findViewById(R.id.tvTimeStart).setOnClickListener(startListener);
            view.findViewById(R.id.tvTimeEnd).setOnClickListener(endListener);
        }
    }


    /**
     * Wires each weekday label as a toggle that writes its own map entry, and the all-day icon as
     * a switch that greys both time labels. The label lookups here happen once, against the view
     * passed in, so the layout must already be inflated.
     */
    private void setClickEvents(final View v)
    {
        final TextView tvWeekDaySun = (TextView)v.findViewById(R.id.tvWeekDaySun);
        final TextView tvWeekDayMon = (TextView)v.findViewById(R.id.tvWeekDayMon);
        final TextView tvWeekDayTue = (TextView)v.findViewById(R.id.tvWeekDayTue);
        final TextView tvWeekDayWed = (TextView)v.findViewById(R.id.tvWeekDayWed);
        final TextView tvWeekDayThu = (TextView)v.findViewById(R.id.tvWeekDayThu);
        final TextView tvWeekDayFri = (TextView)v.findViewById(R.id.tvWeekDayFri);
        final TextView tvWeekDaySat = (TextView)v.findViewById(R.id.tvWeekDaySat);

        tvWeekDaySun.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new state is taken from the label's own selected flag, not from the map; the
                // two agree only because drawDays sets the flag whenever the model is replaced.
                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.SUN, true);
                        // White marks a chosen day and light grey an unchosen one; drawDays uses
                        // the same colours so that redraws and clicks look the same.
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.SUN, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDayMon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.MON, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.MON, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDayTue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.TUE, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.TUE, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDayWed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.WED, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.WED, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDayThu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.THU, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.THU, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDayFri.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.FRI, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.FRI, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });


        tvWeekDaySat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean selected = !v.isSelected();
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    if (selected) {
                        dateTime.days.put(RecurringDateTime.DAY.SAT, true);
                        tv.setTextColor(Color.WHITE);
                    }
                    else {
                        dateTime.days.put(RecurringDateTime.DAY.SAT, false);
                        tv.setTextColor(Color.LTGRAY);
                    }
                }
                v.setSelected(selected);
            }
        });

        final TextView tvTimeStart = (TextView)v.findViewById(R.id.tvTimeStart);
        final TextView tvTimeEnd = (TextView)v.findViewById(R.id.tvTimeEnd);
        final ImageView ivAllDay = (ImageView)v.findViewById(R.id.ivAllDay);

        // Flips the icon, the model's isAllDay flag and the colour of both time labels together.
        // The stored times and the startDateEnabled and endDateEnabled flags are not changed here.
        ivAllDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ivAllDay.isSelected()) {
                    ivAllDay.setSelected(false);
                    dateTime.isAllDay = false;
                    // Dark grey is the enabled colour that drawStartDate and drawEndDate also use;
                    // the light grey below matches their disabled colour.
                    tvTimeStart.setTextColor(0xff333333);
                    tvTimeEnd.setTextColor(0xff333333);
                }
                else {
                    ivAllDay.setSelected(true);
                    dateTime.isAllDay = true;
                    tvTimeStart.setTextColor(0xffcccccc);
                    tvTimeEnd.setTextColor(0xffcccccc);
                }
            }
        });
    }


    /**
     * Shows the start time with the display pattern for the region; Locale.getDefault only changes
     * how the AM/PM marker is written.
     */
    private void drawStartDate(boolean bEnable)
    {
        if (view == null || dateTime.startDate == null) return;

        TextView tvStart = (TextView)view.findViewById(R.id.tvTimeStart);

		if (UiUtils.isRegionDE())
			tvStart.setText(new SimpleDateFormat(TIME_FORMAT_HH_mm, Locale.getDefault()).format(dateTime.startDate));
		else
			tvStart.setText(new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.getDefault()).format(dateTime.startDate));

		// Only an enabled draw outside all-day mode uses the dark colour and sets startDateEnabled
		// to true; this method never sets it back to false.
		if (bEnable && !dateTime.isAllDay) {
			tvStart.setTextColor(0xff333333);
			dateTime.startDateEnabled = true;
		}
		else
			tvStart.setTextColor(0xffcccccc);
    }


    /**
     * Mirrors drawStartDate for the end label and endDateEnabled.
     */
    private void drawEndDate(boolean bEnable)
    {
        if (view == null || dateTime.endDate == null) return;

        TextView tvEnd = (TextView)view.findViewById(R.id.tvTimeEnd);

		if (UiUtils.isRegionDE())
			tvEnd.setText(new SimpleDateFormat(TIME_FORMAT_HH_mm, Locale.getDefault()).format(dateTime.endDate));
		else
			tvEnd.setText(new SimpleDateFormat(TIME_FORMAT_hh_mm_aa, Locale.getDefault()).format(dateTime.endDate));

		if (bEnable && !dateTime.isAllDay) {
			tvEnd.setTextColor(0xff333333);
			dateTime.endDateEnabled = true;
		}
		else
			tvEnd.setTextColor(0xffcccccc);
    }


    private void drawDays()
    {
        // Returns without drawing when the layout is missing or the map is null or has fewer than
        // seven entries, so a partial map leaves the labels as they were.
        if (view == null || dateTime.days == null || dateTime.days.size() < 7) return;

        HashMap<RecurringDateTime.DAY, Boolean> days = dateTime.days;

        TextView tvWeekDaySun = (TextView) view.findViewById(R.id.tvWeekDaySun);
        // Each map value is unboxed directly, so every one of the seven keys must map to a
        // non-null Boolean.
        if (days.get(RecurringDateTime.DAY.SUN))
        {
            tvWeekDaySun.setSelected(true);
            tvWeekDaySun.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDaySun.setSelected(false);
            tvWeekDaySun.setTextColor(Color.LTGRAY);
        }

        // The same pattern repeats for each remaining day: set the selected flag and colour that
        // the click handler would have left for that value.
        TextView tvWeekDayMon = (TextView) view.findViewById(R.id.tvWeekDayMon);
        if (days.get(RecurringDateTime.DAY.MON))
        {
            tvWeekDayMon.setSelected(true);
            tvWeekDayMon.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDayMon.setSelected(false);
            tvWeekDayMon.setTextColor(Color.LTGRAY);
        }

        TextView tvWeekDayTue = (TextView) view.findViewById(R.id.tvWeekDayTue);
        if (days.get(RecurringDateTime.DAY.TUE))
        {
            tvWeekDayTue.setSelected(true);
            tvWeekDayTue.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDayTue.setSelected(false);
            tvWeekDayTue.setTextColor(Color.LTGRAY);
        }

        TextView tvWeekDayWed = (TextView) view.findViewById(R.id.tvWeekDayWed);
        if (days.get(RecurringDateTime.DAY.WED))
        {
            tvWeekDayWed.setSelected(true);
            tvWeekDayWed.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDayWed.setSelected(false);
            tvWeekDayWed.setTextColor(Color.LTGRAY);
        }

        TextView tvWeekDayThu = (TextView) view.findViewById(R.id.tvWeekDayThu);
        if (days.get(RecurringDateTime.DAY.THU))
        {
            tvWeekDayThu.setSelected(true);
            tvWeekDayThu.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDayThu.setSelected(false);
            tvWeekDayThu.setTextColor(Color.LTGRAY);
        }

        TextView tvWeekDayFri = (TextView) view.findViewById(R.id.tvWeekDayFri);
        if (days.get(RecurringDateTime.DAY.FRI))
        {
            tvWeekDayFri.setSelected(true);
            tvWeekDayFri.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDayFri.setSelected(false);
            tvWeekDayFri.setTextColor(Color.LTGRAY);
        }

        TextView tvWeekDaySat = (TextView) view.findViewById(R.id.tvWeekDaySat);
        if (days.get(RecurringDateTime.DAY.SAT))
        {
            tvWeekDaySat.setSelected(true);
            tvWeekDaySat.setTextColor(Color.WHITE);
        }
        else
        {
            tvWeekDaySat.setSelected(false);
            tvWeekDaySat.setTextColor(Color.LTGRAY);
        }
    }


    /**
     * Updates only the icon's selected state. The time label colours for all-day mode come from
     * drawStartDate and drawEndDate, which read isAllDay, so in both resetView and setDateTime the
     * times are drawn before this runs.
     */
    private void drawAllDay()
    {
        View ivAllDay = view.findViewById(R.id.ivAllDay);

        if (dateTime.isAllDay)
        {
            ivAllDay.setSelected(true);
        }
        else
        {
            ivAllDay.setSelected(false);
        }
    }
}
