/*
 * Converts dp and sp values to pixels using display metrics captured by initialize in a lazily
 * created singleton. defineDP and defineSP return IUnit objects that read the singleton's metrics
 * each time getValue runs, so results follow the latest initialize. Before initialize, the metrics
 * are null.
 */
package com.valsaro.metrorbt.foundation.unit;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Unit {
	private static Unit gInstance;
	/**
	 * Set only by setContext; reused by every converter.
	 */
	private DisplayMetrics mMetrics = null;

	private Unit() {
	}

	public static void initialize(final Context context) {
		instance().setContext(context);
	}

	private void setContext(final Context context) {
		mMetrics = context.getResources().getDisplayMetrics();
	}

	private final DisplayMetrics getMetrics() {
		return (mMetrics);
	}

	private static Unit instance() {
		// Created on first use, whether that is initialize or a converter's getValue.
		if (gInstance == null) {
			gInstance = new Unit();
		}
		return gInstance;
	}

	public static IUnit defineDP(final float dp) {
		return (new UnitConverterFromDpToPixels(dp));
	}

	public static IUnit defineSP(final float sp) {
		return (new UnitConverterFromSpToPixels(sp));
	}

	/**
	 * With density 2.0, 16 dp gives 32 pixels.
	 */
	public static float dpToPixels(final float dp) {
		return (defineDP(dp).getValue());
	}

	public static float spTpPixels(final float sp) {
		return (defineSP(sp).getValue());
	}

	private static class UnitConverterFromSpToPixels implements IUnit {
		private float mSp = 0;

		public UnitConverterFromSpToPixels(final float sp) {
			mSp = sp;
		}

		// IUnit implementations
		@Override
		public float getValue() {
			// SP conversion uses the scaled density, so results also follow the user's font-size
			// setting.
			return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mSp,
					Unit.instance().getMetrics()));
		}
	}

	private static class UnitConverterFromDpToPixels implements IUnit {
		private float mDp = 0;

		public UnitConverterFromDpToPixels(final float dp) {
			mDp = dp;
		}

		// IUnit implementations
		@Override
		public float getValue() {
			return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDp,
					Unit.instance().getMetrics()));
		}
	}
}
