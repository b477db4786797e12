/*
 * Collects a search keyword and a search type for the current scraper and returns them to the
 * caller as the activity result. The type spinner is filled from the keys of the scraper's extras
 * map, and each selection writes the matching value into the launching intent. The search button
 * adds the scraper id and the keyword to that same intent and finishes with RESULT_OK, so the type
 * chosen earlier travels along with them.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * 创建网络搜索Activity描述
 */
public class SearchDialogActivity extends ScraperSelectActivity implements 
    View.OnClickListener, AdapterView.OnItemSelectedListener {
    
    private EditText keywordEdit;
    private Spinner typeSpinner;
    
    @Override
    protected final void initViews() {
        setContentView(R.layout.search_net_book);
        
        keywordEdit = (EditText) findViewById(R.id.keyword_text);
        typeSpinner = (Spinner) findViewById(R.id.search_type_spinner);
        
        ((ImageButton) findViewById(R.id.search_button)).setOnClickListener(this);
        typeSpinner.setOnItemSelectedListener(this);
    }
    
    @Override
    protected final void loadCategories() {
        // Labels appear in the iteration order of getExtras().keySet().
        ArrayAdapter<String> adapter = new  ArrayAdapter<String> (this, 
            android.R.layout.simple_spinner_item, 
            new ArrayList<String> (scraper.getExtras().keySet()));
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Reuses the intent that started this activity as the result, so every extra it already
        // carried is returned too.
        getIntent().putExtra("USE_SCRAPER", scraper.getScraperId());
        getIntent().putExtra("NET_BOOK_SEARCH_KEYWORK", keywordEdit.getText().toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()) {
        case R.id.search_type_spinner:
            // Spinner labels are the keys of getExtras(), so the selected label maps back to
            // its value. That value is stored as the search type extra.
            getIntent().putExtra("NET_BOOK_SEARCH_TYPE", (String) scraper.getExtras().get(parent.getSelectedItem()));
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
