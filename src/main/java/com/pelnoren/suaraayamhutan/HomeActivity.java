package com.pelnoren.suaraayamhutan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, and the parent that R.array.activity_000_classes names for every audio screen. It lists
 * the screens of R.array.home_screen_classes under the titles of R.array.home_screen_titles (the two
 * arrays run in parallel) and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private String[] screenClasses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenClasses = getResources().getStringArray(R.array.home_screen_classes);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, screenClasses[position]));
	}
}
