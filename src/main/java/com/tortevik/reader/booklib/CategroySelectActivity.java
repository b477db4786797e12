/*
 * Lets the user pick a category in two levels from the selected scraper's result, then returns the
 * choice to the caller. Once the base activity has loaded the scraper, loadCategories fills the
 * spinner with the root category's children. Choosing a spinner entry fills the list with that
 * entry's children. Tapping a list entry puts the scraper id and the entry's parameter into the
 * launching intent and finishes with RESULT_OK.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.tortevik.reader.data.ScraperCategory;

public class CategroySelectActivity extends ScraperSelectActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private Spinner categorySpinner;
	private ListView categoryList;

	@Override
	protected final void initViews() {
		setContentView(R.layout.category_select);

		categoryList = (ListView) findViewById(R.id.category_list);
		categorySpinner = (Spinner) findViewById(R.id.category_spinner);

		categoryList.setOnItemClickListener(this);
		categorySpinner.setOnItemSelectedListener(this);
	}

	@Override
	public final void loadCategories() {
		ScraperCategory category = scraper.getResult();

		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, category.getChildren());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
			long id) {
		// The result reuses the launching intent, so any extras it already carried go back along
		// with these two.
		getIntent().putExtra("USE_SCRAPER", scraper.getScraperId());
		getIntent().putExtra("CATEGORY_PARAM",
				((ScraperCategory) adapterView.getItemAtPosition(position))
						.getParam());
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		// Only the category spinner's selection rebuilds the list below; selections from other
		// adapter views routed here are ignored.
		if (parent.getId() == R.id.category_spinner) {
			ScraperCategory category = (ScraperCategory) parent
					.getSelectedItem();

			ListAdapter subAdapter = new ArrayAdapter(this,
					android.R.layout.simple_list_item_1, category.getChildren());
			categoryList.setAdapter(subAdapter);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
