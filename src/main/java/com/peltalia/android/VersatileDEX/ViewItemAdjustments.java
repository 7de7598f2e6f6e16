/*
 * onCreate needs the ok_to_start extra and takes the invoice from a parcelable inside the "bundle"
 * extra. Pricing flags 4 and 5 decide whether adjustment rows can be tapped. For invoice status 0
 * or 2, it flattens each line item's adjustments and charges into lists, and the invoice extras
 * fill a third list; a section whose list is empty is hidden. A confirmed dialog answer reaches
 * deliverResult as request 100 and toggles the adjustment at selectedIndex. That writes the chosen
 * value into its line item, logs the change and refreshes the shown total. finishWithResult uses
 * the changed flag to decide what goes back.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import util.StoredEnum;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.bluetooth.ItemAdjustment;
import app.bluetooth.Dialogs;
import app.bluetooth.LineItem;
import app.bluetooth.DialogResultListener;
import app.bluetooth.ChargeListAdapter;
import app.bluetooth.ItemClickListener;
import app.bluetooth.AdjustmentListAdapter;
import app.bluetooth.Invoice;

import util.AppLog;

/**
 * Shows an invoice's item adjustments, accrued charges and extras. The caller gets the invoice
 * back only if an option was toggled.
 */
public class ViewItemAdjustments extends AppCompatActivity implements DialogResultListener
{
	public TextView totalText;
	public LinearLayout adjustmentSection;
	public LinearLayout itemsSection;
	public LinearLayout accruedSection;
	public ListView itemsList;
    public ListView accruedList;
    public ListView adjustmentList;
    public AdjustmentListAdapter itemAdapter = null;

    public ArrayList itemAdjustments = null;
    public ArrayList accruedItems    = null;
    public ArrayList adjustmentItems = null;

    public Invoice invoice = null;
    /**
     * Position in itemAdjustments of the adjustment being edited; deliverResult needs it to point
     * at a valid row.
     */
    public int selectedIndex = -1;
    public boolean loaded = false;
    public boolean canEditItems = false;
    public boolean canEditAdjustments = false;
    
    /**
     * Set by any confirmed edit, and decides whether finishWithResult returns the invoice.
     */
    public boolean changed = false;
    
    @Override
    public void deliverResult(int requestMode, int resultCode, int btnCode, String valueString)
	{
        // Only request 100 with resultCode 0 changes anything; any other result is ignored.
        if(requestMode == 100 && resultCode == 0)
        {
    		changed = true;
    		ItemAdjustment adjustment = (ItemAdjustment)this.itemAdjustments.get(this.selectedIndex);
			// Button code 1 enables the adjustment, and any other code disables it.
			adjustment.enabled = (btnCode == 1);
			// Enabling applies extraInfo over status, and disabling puts status back; the log line
			// records the value being replaced, followed by the new one.
			String newValue = (adjustment.enabled ? adjustment.extraInfo : adjustment.status);
			String oldValue = (adjustment.enabled ? adjustment.status : adjustment.extraInfo);
			// lineNumber holds a 1-based item number: "3" selects invoice.items index 2. A
			// non-numeric value throws NumberFormatException.
			int slot = Integer.parseInt(adjustment.lineNumber);
			LineItem vmsItem = invoice.items.get(slot - 1);
			String message = AppLog.typeLabel(adjustment.type) + " " + vmsItem.lineNumberText + " " + oldValue + " " + newValue;
			Dialogs.logResult(this, invoice.name, message, true, false, true);
	    	// Ordinal 0 sets the unit code, 1 the amount and 2 the unit price; any other type
	    	// changes no item field but is still logged and marks the invoice changed.
	    	switch(StoredEnum.ordinal(adjustment.type))
	    	{
	    		case 0: vmsItem.setUnitCode(newValue);
	    			break;
	    		case 1: vmsItem.setAmount(newValue);
	    			break;
	    		case 2: vmsItem.setUnitPrice(newValue);
				break;
	    	}
	    	this.itemAdapter.notifyDataSetChanged();
	    	// The US locale keeps a dot as the decimal separator, so a total of 12.5 shows as "$
	    	// 12.5000".
	    	this.totalText.setText(String.format(Locale.US, "$ %.4f", invoice.total()));
		}
    }
    
    @Override
    public void onBackPressed()
	{
    	finishWithResult();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
    	
    	boolean okToStart = intent.getBooleanExtra("ok_to_start", false);
    	if(!okToStart)
    	{
			Log.e("vmsViewItemAdjustments","onCreate.abort");
			finish();
			return;
    	}
        
        Bundle args = intent.getBundleExtra("bundle");
        // The invoice arrives in the same shape that finishWithResult sends back: a parcelable
        // named "invoice" inside a Bundle under "bundle".
        invoice = args.getParcelable("invoice");
        String title = invoice.name;
        canEditItems = invoice.pricing.hasFlag(4);
        canEditAdjustments = invoice.pricing.hasFlag(5);
        
        setTheme(R.style.AppTheme);
        setContentView(R.layout.view_item_adjustments);
        
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
		{
    		actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); 
    		actionBar.setCustomView(R.layout.action_app_bar_title); 
            
            TextView actionTitle = findViewById(R.id.action_bar_title);
            actionTitle.setText(R.string.string_pref_heading_item_adjustments);
            
            actionBar.setDisplayHomeAsUpEnabled(true); 
        }
        itemsList = findViewById(R.id.itemItemsList);
        accruedList = findViewById(R.id.itemAccruedList);
        adjustmentList = findViewById(R.id.itemAdjustmentList);
        
        itemsSection = findViewById(R.id.itemsSection);
        accruedSection = findViewById(R.id.accruedSection);
    	adjustmentSection = findViewById(R.id.adjustmentSection);
        
        TextView invoiceName = findViewById(R.id.text_invoice_name);
        invoiceName.setText(title);
        
        TextView invoiceStatus = findViewById(R.id.text_invoice_status);
        // Status 0 shows UNSENT, 3 shows CLOSED, and every other value shows OPEN.
        switch(invoice.status)
        {
        	case 0: invoiceStatus.setText("UNSENT");
                    break;
        	case 3: invoiceStatus.setText("CLOSED");
            		break;
        	default: invoiceStatus.setText("OPEN"); 
        }
        
        TextView invoiceType = findViewById(R.id.text_invoice_type);
        invoiceType.setText(invoice.debit ? "DEBIT" : "CREDIT");
        
        totalText = findViewById(R.id.text_invoice_total);
        totalText.setText(String.format(Locale.US, "$ %.4f", invoice.total()));
        
        // The messages button is shown only for dexVersion 9 or higher.
        findViewById(R.id.btn_goMessages).setVisibility((invoice.dexVersion < 9) ? View.GONE : View.VISIBLE);
        
        int status = invoice.status;
        // Only status 0 or 2 gets lists; for any other status the three lists get no adapter and
        // the sections keep their layout visibility.
        if(itemAdapter == null && (status == 0 || status == 2))
        {
        	// Adjustments are gathered in invoice.items order, so a row position in itemsList is
        	// the same index in itemAdjustments.
        	ArrayList all = new ArrayList();
        	Iterator<LineItem> itemIterator = invoice.items.iterator();
        	while(itemIterator.hasNext()) all.addAll(itemIterator.next().adjustments);
            itemAdjustments = all;
            all = new ArrayList();
        	itemIterator = invoice.items.iterator();
        	while(itemIterator.hasNext()) all.addAll(itemIterator.next().charges);
        	accruedItems = all;
            // The extras list is used directly rather than copied.
            adjustmentItems = invoice.extras;
            
            if(itemAdjustments != null && itemAdjustments.size() > 0)
            {
            	this.itemAdapter = new AdjustmentListAdapter(this, itemAdjustments, 1);
                this.itemsList.setAdapter(this.itemAdapter);
                // Rows respond to taps only when at least one of the two edit flags is set.
                if(canEditItems || canEditAdjustments)
                	this.itemsList.setOnItemClickListener(new ItemClickListener(this, 2));
            } else
            {
            	itemsSection.setVisibility(View.GONE);
            }
            
            if(accruedItems != null && accruedItems.size() > 0)
            {
            	ChargeListAdapter accruedAdapter = new ChargeListAdapter(this, accruedItems, true);
                this.accruedList.setAdapter(accruedAdapter);
            } else
            {
                accruedSection.setVisibility(View.GONE);
            }
            
            
            if(adjustmentItems != null && adjustmentItems.size() > 0)
            {
            	ChargeListAdapter adjustmentAdapter = new ChargeListAdapter(this, adjustmentItems, false);
                this.adjustmentList.setAdapter(adjustmentAdapter);
            } else
            {
                adjustmentSection.setVisibility(View.GONE);
            }
            
            invoice.populated = true;
        }
    }
    
    @Override 
	public boolean onOptionsItemSelected(MenuItem item)
    {
		if(android.R.id.home == item.getItemId())
		{
			finishWithResult();
			return true;
		} else return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onResume()
	{
        super.onResume();
        
        if(!loaded)
        	loaded = true;
    }

    public void finishWithResult()
	{
		if(changed)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable("invoice", invoice);
			Intent intent = new Intent();
	    	intent.putExtra("bundle", bundle);
			// 77 returns the edited invoice; 96 below tells the caller nothing changed.
			setResult(77, intent);
		} else
		{
			setResult(96);
		}
		finish();
    }
}
