/*
 * Builds a launcher from the package's own manifest: activities whose class name starts with
 * com.brirenex.lagutherain.Audio are collected, sorted by class name, listed by label and started
 * on tap. screens and labels are filled in the same order, so a tapped position indexes both.
 */
package com.brirenex.lagutherain;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher: lists every player screen of the package by its label and starts the one tapped.
 */
public class MainActivity extends AppCompatActivity {

	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		List<String> labels = new ArrayList<String>();
		try {
			ActivityInfo[] activities = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// The match is on the class-name prefix, so any activity whose class name begins
				// with com.brirenex.lagutherain.Audio is listed and any other activity is left
				// out.
				if (info.name.startsWith("com.brirenex.lagutherain.Audio")) {
					screens.add(info);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		// Sorting by class name rather than label keeps the order fixed whatever the labels say.
		Collections.sort(screens, new Comparator<ActivityInfo>() {
			@Override
			public int compare(ActivityInfo a, ActivityInfo b) {
				return a.name.compareTo(b.name);
			}
		});
		for (ActivityInfo info : screens) {
			labels.add(String.valueOf(info.loadLabel(pm)));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Starts the screen by its class name, the one stored at the tapped position.
				startActivity(new Intent().setClassName(MainActivity.this, screens.get(position).name));
			}
		});
		setContentView(list);
	}
}
