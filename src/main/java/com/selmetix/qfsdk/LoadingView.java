/*
 * Shows a title-less loading dialog, kept to one instance per FragmentManager by a fixed fragment
 * tag. make returns the fragment already under that tag or a new one, and show adds it and runs
 * the transaction at once. The static dismiss removes whatever fragment holds the tag, and a
 * cancel is forwarded to the registered listener.
 */
package com.selmetix.qfsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingView extends DialogFragment {
	private final static String VIEW_TAG = "LOADING_DIALOG";
	private OnCancelListener mCancelListener;
	private static Context scontext;

	public static LoadingView make(Context context, FragmentManager fm) {
		// Reusing the tagged fragment keeps a second make call from stacking a second dialog; the
		// context is stored only when a new instance is created.
		Fragment f = fm.findFragmentByTag(VIEW_TAG);
		LoadingView dialog;
		if (f == null) {
			dialog = new LoadingView();
			scontext=context.getApplicationContext();
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Dialog);
		} else {
			dialog = (LoadingView) f;
		}
		return dialog;
	}

	public static void dismiss(FragmentManager fm) {
		try {
			Fragment f = fm.findFragmentByTag(VIEW_TAG);
			if (f != null) {
				// Removal is allowed after the host saved its state, and any exception is
				// swallowed, so dismissing with nothing shown does nothing.
				fm.beginTransaction().remove(f).commitAllowingStateLoss();
			}
		} catch (Exception e) {
		}
	}

	public void show(FragmentManager fm) {
		this.show(fm, VIEW_TAG);
	}

	public void setOnCancelListener(OnCancelListener listener) {
		setCancelable(true);
		this.mCancelListener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (this.mCancelListener != null) {
			this.mCancelListener.onCancel();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
			// Running the commit now makes the fragment findable by tag straight away, so an
			// immediate make or dismiss sees it.
			manager.executePendingTransactions();
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getResId("layout", "qf_loading",getActivity()), null);
	}

	public static interface OnCancelListener {
		public abstract void onCancel();
	}
	
	private int getResId(String type,String name,Context context){
		return getResources().getIdentifier(name, type, context.getPackageName());
	}
}
