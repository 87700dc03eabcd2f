package com.gartenex.cpenwizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutTwo extends Fragment {
	static OnDataPass dataPasser;

	public static Fragment newInstance(Context context) {
		return new LayoutTwo();
    }
	
	@Override
	public void onAttach(Activity a) {
	    super.onAttach(a);
	    // The host activity must implement OnDataPass or this cast throws ClassCastException; the
	    // static field keeps the attached host until onDetach.
	    dataPasser = (OnDataPass) a;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host, so a destroyed activity is not kept by the static field.
		dataPasser = null;
	}
	
	/**
	 * Throws NullPointerException if called before any onAttach.
	 */
	public static void passData(int data) {		
		dataPasser.onDataPass(data);
	}
	
	public static void passData(String data) {		
		dataPasser.onDataPass(data);
	}
	
	public interface OnDataPass {
		public void onDataPass(int data);
		
		public void onDataPass(String data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
	            R.layout.cpenwizard_layout_two, null);
	    // Reports 0 to the host each time this view is created.
	    LayoutTwo.passData(0);
	    return rootView;
	}
}
