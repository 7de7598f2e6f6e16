/*
 * Lets the user change one line item's unit of measure, quantity or unit price, records each
 * change as an ItemAdjustment in the item's adjustment list, and hands the edited item back to the
 * caller. onCreate unpacks the item and the permission flags, takes a snapshot of the starting
 * values and binds the views. The edit handlers go through requestEdit and showEditDialog, and
 * dialog answers come back through deliverResult, keyed by an identifier. editType carries the
 * field being edited from the moment its dialog opens until the answer arrives. On leaving,
 * commitAdjustment logs the net changes, and finishWithResult returns the item only when something
 * was logged.
 */
package com.peltalia.android.VersatileDEX;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import util.StoredEnum;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.EnumSet;

import app.bluetooth.ItemClickListener;

import app.bluetooth.LineItem;
import app.bluetooth.Dialogs;
import app.bluetooth.NumericInputFilter;
import app.bluetooth.EditCancelClickListener;
import app.bluetooth.EditCancelListener;
import app.bluetooth.InputClickListener;
import app.bluetooth.DialogResultListener;
import app.bluetooth.ChargeListAdapter;
import app.bluetooth.UnitOfMeasure;
import app.bluetooth.ItemAdjustment;
import app.bluetooth.AdjustmentListAdapter;

import util.AppLog;

/**
 * EditLineitem activity allows one or more adjustments, such as QTY, UOM and COST,
 * to be applied to an item.
 */
public class EditLineitem extends AppCompatActivity implements DialogResultListener {

	/**
	 * Adapter over item.adjustments, created under the one-time guard in onCreate and refreshed
	 * with notifyDataSetChanged after deliverResult changes that list.
	 */
	public AdjustmentListAdapter adjustmentAdapter = null;
	/**
	 * Guards the one-time snapshot so the starting values come from the item as it arrived, before
	 * any edit.
	 */
	public boolean initialized = false;
	public ListView adjustmentList;
	public ListView chargeList;
	public LinearLayout chargeLayout;
	public LineItem item;
	public TextView uomView, qtyView, costView, totalView;
	/**
	 * Starting UOM code, quantity text and price text; commitAdjustment compares the item's
	 * current values against these strings to decide whether a field changed at all.
	 */
	public String originalUom, originalQty, originalCost;
	/**
	 * Copies of any adjustments of types 2, 1 and 3 that existed on arrival, or null if none;
	 * commitAdjustment uses them to tell a new adjustment from a pre-existing one.
	 */
	public ItemAdjustment originalQtyAdj = null;
	public ItemAdjustment originalUomAdj = null;
	public ItemAdjustment originalCostAdj = null;
	/**
	 * Row of the adjustment list that a toggle answer (identifier 100) applies to.
	 */
	public int selectedRow = 0;
	/**
	 * changed picks the result code in finishWithResult and decides whether leaving asks for
	 * confirmation first.
	 */
	public boolean canAdjustQty, canAdjustUom, canAdjustCost, changed = false;
	public String invoiceNumber = "";
	/**
	 * Field type of the edit in progress (1=UOM, 2=QTY, 3=COST); set by requestEdit or
	 * showEditDialog and read later by deliverResult, because the dialog answer arrives in a
	 * separate call.
	 */
	public int editType = 2;

	/**
	 * Builds the screen only when the caller set "ok_to_start"; otherwise it finishes and returns
	 * before touching any view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (!i.getBooleanExtra("ok_to_start", false))
		{ 
			Log.e("vmsEditLineitem", "onCreate.abort");
			finish();
			return;
		}
		Bundle extras = i.getBundleExtra("bundle");
		// API 33 and later use the typed getParcelable overload; older releases use the untyped
		// one.
		if(extras != null)
			item = (Build.VERSION.SDK_INT >= 33) ? extras.getParcelable("item", LineItem.class) : extras.getParcelable("item");
		invoiceNumber = i.getStringExtra("invc_number");
		// The "894" flag only gates the UOM control, together with can_adjust_uom; the quantity
		// and cost controls depend on their own flag alone.
		boolean canAdjustItem = i.getBooleanExtra("894", false);
		canAdjustQty = i.getBooleanExtra("can_adjust_qty", false);
		canAdjustUom = i.getBooleanExtra("can_adjust_uom", false);
		canAdjustCost = i.getBooleanExtra("can_adjust_cost", false);

		setTheme(R.style.ThemeHoloLight);
		setContentView(R.layout.activity_editlineitem);
		ActionBar ab = getSupportActionBar();

		if(ab!= null) 
		{
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setCustomView(R.layout.vms_actionbar_ctrl);
			String text = "Edit Lineitem  [" + item.lineNumber + "]";
			TextView tv = findViewById(R.id.txtTitle);
			tv.setText(text);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		TextView tv = findViewById(R.id.itemTXT);
		tv.setText(item.shortDescription);
		tv = findViewById(R.id.amtTXT);
		tv.setText(item.upc);

		uomView = findViewById(R.id.uomTXT);
		uomView.setText(item.unitCode);
		ImageView iv = findViewById(R.id.uomICO);
		
		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		if(!canAdjustItem) iv.setVisibility(View.INVISIBLE);
		else iv.setVisibility(canAdjustUom ? View.VISIBLE : View.INVISIBLE);
		iv.setEnabled(canAdjustUom && canAdjustItem);
		uomView.setEnabled(canAdjustUom && canAdjustItem);

		qtyView = findViewById(R.id.qtyTXT);
		qtyView.setText(item.getQuantityText());
		iv = findViewById(R.id.qtyICO);
		iv.setVisibility(canAdjustQty ? View.VISIBLE : View.INVISIBLE);
		iv.setEnabled(canAdjustQty);
		qtyView.setEnabled(canAdjustQty);

		costView = findViewById(R.id.costTXT);
		costView.setText(item.formattedPrice);
		iv = findViewById(R.id.costICO);
		iv.setVisibility(canAdjustCost ? View.VISIBLE : View.INVISIBLE);
		iv.setEnabled(canAdjustCost);
		costView.setEnabled(canAdjustCost);

		totalView = findViewById(R.id.totlTXT);
		
		adjustmentList = findViewById(R.id.resultList);
		chargeList = findViewById(R.id.logsLIST);
		chargeLayout = findViewById(R.id.bottomLAY);

		// The snapshot is taken before refreshViews or any edit, so later comparisons measure the
		// net change since the screen opened.
		if(!initialized)
		{
			initialized = true;
			originalUom = item.unitCode;
			ItemAdjustment adjustment = item.findAdjustment(1);
			if(adjustment != null) originalUomAdj = adjustment.copy();
			originalQty = item.getQuantityText();
			adjustment = item.findAdjustment(2);
			if(adjustment != null) originalQtyAdj = adjustment.copy();
			originalCost = item.formattedPrice;
			adjustment = item.findAdjustment(3);
			if(adjustment != null) originalCostAdj = adjustment.copy();
			if(adjustmentAdapter == null)
			{
				// The adapter shows item.adjustments directly, so adding or removing adjustments later
				// only needs notifyDataSetChanged.
				adjustmentAdapter = new AdjustmentListAdapter(this, item.adjustments, 0);
				adjustmentList.setAdapter(adjustmentAdapter);
				adjustmentList.setOnItemClickListener(new ItemClickListener(this, 3));
				// With no charges the whole lower section is hidden, not just an empty
				// list.
				if(!item.charges.isEmpty())
				{
					ChargeListAdapter chargeAdapter = new ChargeListAdapter(this, item.charges, false);
					chargeList.setAdapter(chargeAdapter);
				}
				else chargeLayout.setVisibility(View.GONE);
			}
		}
		refreshViews();
	}

	/**
	 * Decides whether the original item field of the given type 
	 * was modified and, if so, logs the adjustment.
	 * 
	 * @see EditLineitem#onBackPressed() for usage
	 * @see EditLineitem#deliverResult(int, int, int, String) for usage
	 * 
	 * @param type defines which Adjustment Type is to be 
	 * checked. Adjustment types: 1=UOM, 2=QTY, 3=COST 
	 * @return false for NO LOGS submitted, true otherwise.
	 */
	public boolean commitAdjustment(int type)
	{
		// For the chosen type, an entry is logged only when the current value differs from its
		// starting string and an adjustment of that type exists; status is then the current value
		// and extra comes from that adjustment.
		ItemAdjustment adj;
		String status = "";
		String extra = "";
		boolean commit = false;

		switch(StoredEnum.ordinal(type))
		{
		case 0://UNIT OF MEASURE:
			// Example: originalUom "EA" and unitCode "CA" with a UOM adjustment present gives
			// status "CA" and can commit; if the code was set back to "EA", nothing is logged even
			// though adjustments were added.
			if(!originalUom.equals(item.unitCode))
			{
				adj = item.findAdjustment(1);
				if(adj != null)
				{
					status = item.unitCode;
					// Three cases commit: no adjustment existed on arrival (extra is extraInfo),
					// the found adjustment is a different object from the starting copy (a
					// reference test, not a content test), or it is the same object with enabled
					// flipped; in the last two, extra is status when enabled and extraInfo when
					// disabled.
					if(originalUomAdj == null)
					{
						extra = adj.extraInfo;
						commit = true;
					}
					else if(adj != originalUomAdj)
					{
						extra = (adj.enabled ? adj.status : adj.extraInfo);
						commit = true;
					}
					else if(adj.enabled != originalUomAdj.enabled)
					{
						extra = (adj.enabled ? adj.status : adj.extraInfo);
						commit = true;
					}
				}
			}
			break;
		case 1://QUANTITY:
			// Same three-way test as the UOM case, applied to the quantity text and type 2
			// adjustments.
			if(!originalQty.equals(item.getQuantityText()))
			{
				adj = item.findAdjustment(2);
				if(adj != null)
				{
					status = item.getQuantityText();
					if(originalQtyAdj == null)
					{
						extra = adj.extraInfo;
						commit = true;
					}
					else if(adj != originalQtyAdj)
					{
						extra = (adj.enabled ? adj.status : adj.extraInfo);
						commit = true;
					}
					else
					{
						// Only a warning log; the enabled comparison below still decides whether
						// to commit.
						Log.w("vmsEditLineitem", "QTY.same adj");
						if(adj.enabled != originalQtyAdj.enabled)
						{
							extra = (adj.enabled ? adj.status : adj.extraInfo);
							commit = true;
						}
					}
				}
			}
			break;
		case 2://PRICE:
			// Same three-way test, applied to the formatted price string and type 3 adjustments.
			if(!originalCost.equals(item.formattedPrice))
			{
				adj = item.findAdjustment(3);
				if(adj != null)
				{
					status = item.formattedPrice;//new raw price
					if(originalCostAdj == null) 
					{
						extra = adj.extraInfo;
						commit = true;
					}
					else if(adj != originalCostAdj)
					{
						extra = (adj.enabled ? adj.status : adj.extraInfo);
						commit = true;
					}
					else if(adj.enabled != originalCostAdj.enabled)
					{
						extra = (adj.enabled ? adj.status : adj.extraInfo);
						commit = true;
					}
				}
			}
			break;
		default: 
			break;
		}

		// Log text is "ADJ_<type label> <line number> <extra> <status>", for example "ADJ_<label>
		// 3 10 12" for a quantity changed from 10 to 12.
		if(commit)
		{
			String result = "";
			result += ("ADJ_" + AppLog.typeLabel(type));
			result += " ";
			result += item.lineNumberText;
			result += " ";
			result += extra;
			result += " ";
			result += status;

			Dialogs.logResult(this, invoiceNumber, result, true, false, true);
		}
		// True only when an entry went to Dialogs.logResult; deliverResult uses this to decide
		// whether the item is returned.
		return commit;
	}

	/**
	 * Rewrites all four views from the item; the total uses Locale.US with four decimals, so 12.5
	 * shows as "12.5000" with a dot whatever the device locale.
	 */
	public void refreshViews()
	{
		uomView.setText(item.unitCode);
		qtyView.setText(item.getQuantityText());
		costView.setText(item.formattedPrice);
		totalView.setText(String.format(java.util.Locale.US, "%.4f", item.getTotal()));
	}

	/**
	 * Handles every dialog answer: 100 toggles an adjustment row, 101 follows an accepted replace
	 * warning, 102 applies an edited value, and 103 commits or discards on leaving. Identifiers
	 * 100 to 102 act only on returnCode 0; under 103 any other code discards.
	 */
	@Override
	public void deliverResult(int identifier, int returnCode, int selectionIndex, String value)
	{
		String num = "";
		switch(identifier)
		{
		case 100: //adjustment row toggled
			// Only selections 0 and 1 act: 1 enables the selected adjustment and 0 disables it.
			if(returnCode == 0 && selectionIndex < 2)
			{
				((ItemAdjustment) adjustmentAdapter.getItem(selectedRow)).enabled = (selectionIndex == 1);
				adjustmentAdapter.notifyDataSetChanged();
				if(selectedRow >= 0)
				{
					ItemAdjustment adjustment = (ItemAdjustment) item.adjustments.get(selectedRow);
					// Pushes the toggled adjustment's value back into the item, extraInfo when
					// enabled and status when disabled; the case labels mark cost, quantity and
					// UOM.
					switch(StoredEnum.ordinal(adjustment.type))
					{
					case 2: // cost
						item.setUnitPrice(adjustment.enabled ? adjustment.extraInfo : adjustment.status);
						changed = true;
						break;
					case 1: // qty
						item.setAmount(adjustment.enabled ? adjustment.extraInfo : adjustment.status);
						changed = true;
						break;
					case 0: // uom
						item.setUnitCode(adjustment.enabled ? adjustment.extraInfo : adjustment.status);
						changed = true;
						break;
					}
				}
				if(adjustmentAdapter != null) adjustmentAdapter.notifyDataSetChanged();
				refreshViews();
			}
			break;

		case 101: //warning accepted
			if(returnCode == 0)
			{
				// requestEdit stored editType before showing the warning, so the dialog opens for
				// the field the user first picked.
				showEditDialog(editType);
			}
			break;

		case 102: //edit dialog result
			if(returnCode == 0)
			{
				ItemAdjustment adj;
				String s;
				switch(StoredEnum.ordinal(editType))
				{
				case 0://UOM
					// selectionIndex is the position picked in the UOM list; picking the current
					// unit adds no adjustment.
					int unitIndex = item.unitMeasureIndex;
					if(unitIndex != selectionIndex)
					{
						changed = true;
						// The new adjustment is locked and holds the old code in extraInfo and the
						// new code in status.
						adj = new ItemAdjustment();
						adj.setLineNumber(item.lineNumber);
						adj.type = editType;
						adj.locked = true;
						adj.extraInfo = item.unitCode;
						item.unitMeasureIndex = selectionIndex;
						String code = null;
						// Finds the code whose UnitOfMeasure.index equals the picked position.
						for(UnitOfMeasure unit : EnumSet.allOf(UnitOfMeasure.class))
						{
							if(unit.index == selectionIndex)
							{
								code = unit.code;
								break;
							}
						}
						item.unitCode = code;
						// An index with no matching UnitOfMeasure falls back to "EA" rather than
						// leaving unitCode null.
						if(code == null)
						{
							Log.e("vmsItem", "iUOM.invalid_index_for:" + item.unitMeasureIndex);
							item.unitCode = "EA";
							item.unitMeasureIndex = UnitOfMeasure.indexOfCode("EA");
							Log.e("vmsItem", "iUOM.setting_to_default:" + item.unitCode + "(" + item.unitMeasureIndex + ")");
						}
						adj.status = item.unitCode;

						// Runs before the add, so the new adjustment is not yet in the list when
						// hasAdjustment(1, true) handles adjustments of this type.
						item.hasAdjustment(1, true);
						item.adjustments.add(adj);
					}
					break;
				case 1://QUANTITY
					if(value != null)
					{
						// Prefixing "0" makes an empty entry parse as 0 and lets ".5" parse as
						// 0.5, shown as "0.500" for unit index 8; other units go through
						// Integer.parseInt, so "12" becomes "012" and then 12.
						s = "0" + value;
						unitIndex = item.unitMeasureIndex;
						if(unitIndex == 8)//unit index 8 takes a decimal quantity
							num = String.format(java.util.Locale.US, "%.3f", Double.parseDouble(s));
						else num = AppLog.concat(Integer.parseInt(s), "");
					}
					// A null value leaves num empty, so the quantity is treated as 0.
					if(num.isEmpty()) num = "0";
					// Compared as text, so only a differently formatted quantity creates an
					// adjustment.
					if(!item.getQuantityText().equals(num))
					{
						changed = true;
						adj = new ItemAdjustment();
						adj.setLineNumber(item.lineNumber);
						adj.type = editType;
						adj.locked = true;
						adj.extraInfo = item.getQuantityText();
						item.setAmount(num);
						adj.status = num;

						item.hasAdjustment(2, true);
						item.adjustments.add(adj);
					}
					break;
				case 2://COST
					if(value != null)
					{
						s = "" + value;
						// Compared as raw text against formattedPrice, so a difference in
						// formatting alone also counts as a change.
						if(!item.formattedPrice.equals(s))
						{
							changed = true;
							adj = new ItemAdjustment();
							adj.setLineNumber(item.lineNumber);
							adj.type = editType;
							adj.locked = true;
							adj.extraInfo = item.formattedPrice;
							adj.status = s;

							item.setUnitPrice(s);
							// As with UOM, hasAdjustment runs before the new adjustment is added
							// to the list.
							item.hasAdjustment(3, true);
							item.adjustments.add(adj);
						}
					}
					break;
				default: 
					break;
				}
				if(adjustmentAdapter != null && item.adjustments != null) adjustmentAdapter.notifyDataSetChanged();
				refreshViews();
			}
			break;

		case 103: //commit or cancel all changes
			if(returnCode == 0)
			{
				// All three types are checked so each changed field gets its own log entry;
				// changed ends true only if at least one entry was logged, and that alone decides
				// whether the item is returned.
				boolean append = commitAdjustment(1);
				if(commitAdjustment(2)) append = true;
				if(commitAdjustment(3)) append = true;
				changed = append;
				finishWithResult();
			}
			else
			{
				// Discarding finishes with result 96 and no data; edits already applied to item
				// stay only in this activity.
				changed = false;
				finishWithResult();
			}
			break;

		}
	}

	/**
	 * Layout click handlers that map cost, quantity and UOM to adjustment types 3, 2 and 1.
	 */
	public void editCOST(View view){requestEdit(3);}
	public void editQTY(View view){requestEdit(2);}
	public void editUOM(View view){requestEdit(1);}

	/**
	 * With unsaved edits, asks for confirmation under identifier 103 and leaves the decision to
	 * deliverResult; otherwise finishes at once.
	 */
	@Override
	public void onBackPressed()
	{
		if(changed)
		{
			APP.killMessage();
			APP.messageDialog = Dialogs.showCodedDialog(this, 
					"Item Detail Changed", 
					"Press Ok to commit these changes or Cancel to disregard", 
					5, 
					103);
		}
		else finishWithResult();
	}

	/**
	 * The up arrow takes the same confirm-or-finish path as the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			if(changed)
			{
				APP.killMessage();
				APP.messageDialog = Dialogs.showCodedDialog(this, 
						"Item Detail Changed", 
						"Press Ok to commit these changes or Cancel to disregard", 
						5, 
						103);
			}
			else finishWithResult();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the type in editType, then opens the dialog that suits the field: a list for UOM, a
	 * plain edit box for decimal quantities and cost, and a numeric keypad layout for whole
	 * quantities.
	 */
	public void showEditDialog(int type)
	{
		editType = type;

		switch(StoredEnum.ordinal(editType))
		{
		case 0://UOM:
			// The selected position is matched against UnitOfMeasure.index in deliverResult, so this
			// list order must agree with those indices.
			Dialogs.showSelectDialog(this, "EDIT UOM", "EA,CA,BX,CT,DZ,GA,KE,KG,LB,PK,PL,TK,UN", item.unitMeasureIndex, 102);
			break;

		case 1://QUANTITY:
			if(item.unitMeasureIndex == 8)//unit index 8 takes a decimal quantity
				Dialogs.showEditDialog(this, "EDIT QTY", item.getQuantityText());
			else
			{
				int qty = item.quantity;
				// The keypad dialog uses NumericInputFilter and starts with the current whole
				// quantity, cursor at the end; if no inflater is available, no dialog is shown.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_NoActionBar));
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(inflater == null) Log.e("vmsDlgBox", "number.inflater.null!");
				else
				{
					View view = inflater.inflate(R.layout.numerickb_layout, null);
					// Set up the title
					TextView titleText = view.findViewById(R.id.dlgTitle); 
					titleText.setText("EDIT QTY");
					// Set up the input
					InputFilter[] filters = new InputFilter[1];
					filters[0] = new NumericInputFilter();
					EditText input = view.findViewById(R.id.inputTEXT);
					input.setFilters(filters);
					input.setTransformationMethod(null);
					input.setText("" + qty);
					input.setSelection(input.getText().length());
					input.requestFocus();
					InputMethodManager inpMgr = (InputMethodManager)  this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Forces the soft keyboard open so the number can be typed at once.
					if(inpMgr != null) inpMgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
					builder.setView(view);

					// Set up the buttons
					builder.setPositiveButton("SAVE", new InputClickListener(this, view, input, this));
					builder.setNegativeButton("CANCEL", new EditCancelClickListener(this, view, this, 1));
					builder.setOnCancelListener(new EditCancelListener(this, view, this, 1));

					Dialog dialog = builder.create();
					// A touch outside cancels the dialog, which goes to the OnCancelListener set
					// above.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
			break;

		case 2://COST:
			Dialogs.showEditDialog(this, "EDIT RATE", item.formattedPrice);
			break;

		default: 
			return;
		}
	}

	/**
	 * Warns first when an adjustment of this type already exists, storing the type so identifier
	 * 101 reopens the right dialog; otherwise opens the edit dialog directly.
	 */
	public void requestEdit(int type)
	{
		boolean remove = item.hasAdjustment(type, false);
		if(remove)//an existing adjustment of this type would be removed
		{
			String adjType = AppLog.typeLabel(type);
			String warning = "A committed value change here will remove any existing adjustments "
					+ "of the same type [" + adjType + "]";
			editType = type;

			APP.killMessage();
			APP.messageDialog = Dialogs.showCodedDialog(this, 
					"Received RxG89s Warning", 
					warning, 
					5,
					101);
		}
		else
		{
			showEditDialog(type);
		}
	}

	/**
	 * Result 77 carries the edited item under the same "bundle" and "item" keys that onCreate
	 * reads; otherwise 96 is returned without data.
	 */
	public void finishWithResult()
	{
		if(changed)
		{
			Bundle b = new Bundle();
			b.putParcelable("item", item);
			Intent i = new Intent();
			i.putExtra("bundle", b);
			setResult(77, i);
		}
		else setResult(96);
		finish();
	}
}
