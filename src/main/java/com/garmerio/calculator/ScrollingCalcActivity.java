/*
 * Runs a calculator screen that edits an expression in a text field and evaluates it. onCreate
 * builds the key definitions (Step objects, some carrying extra Key actions) and hands them to a
 * one-page ViewPager whose fragment comes from OperationPageFactory. Presses come back through the
 * OperationListener callbacks and all reach handleOperation, which edits the text in place or
 * evaluates it with ExpressionBuilder. Each successful evaluation puts a HistoryEntry at the front
 * of historyItems. That list backs the history RecyclerView and is saved to the instance-state
 * bundle under "history"; tapping an entry copies its expression back into the field.
 */
package com.garmerio.calculator;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garmerio.calculator.buttons.OperationPageFactory;
import com.garmerio.calculator.history.HistoryAdapter;
import com.garmerio.calculator.model.HistoryEntry;
import com.garmerio.calculator.model.Key;
import com.garmerio.calculator.model.Operation;
import com.garmerio.calculator.model.Step;

import java.util.ArrayList;

import math.expression.parser.ExpressionBuilder;

public class ScrollingCalcActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, OperationPageFactory.OperationListener {

  /**
   * Holds both the expression being typed and, after "=", its result; handleOperation edits its
   * Editable directly at the selection.
   */
  EditText                      currentOperation;
  private RecyclerView          historyRecyclerView;
  private HistoryAdapter        historyAdapter;
  private CoordinatorLayout     mainContent;
  private ViewPager             viewPager;
  /**
   * Key definitions in the order they are added; filled in onCreate before the pager adapter
   * exists, because PageAdapter.getItem passes this list to the page fragment.
   */
  private ArrayList<Step>  operationItems;
  /**
   * History with the newest entry at index 0; every change is followed by a matching
   * historyAdapter notify call.
   */
  private ArrayList<HistoryEntry>   historyItems;
  private PageAdapter pageAdapter;
  private int lineColor;

  /**
   * Resolved at runtime, so it is the simple name of the class actually instantiated.
   */
  private final String logTag = getClass().getSimpleName();
  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scrolling_calc);

    currentOperation = (EditText) findViewById(R.id.current_operation);
    historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
    mainContent = (CoordinatorLayout) findViewById(R.id.main_content);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // Setup colors
    final int blue = getResources().getColor(R.color.md_blue_500);
    final int orange = getResources().getColor(R.color.md_orange_500);
    final int red = getResources().getColor(R.color.md_red_500);
    final int blueGrey = getResources().getColor(R.color.md_blue_grey_500);
    final int white = getResources().getColor(R.color.md_white_1000);

    // Alpha 0x55 makes the page's separator lines a translucent grey.
    lineColor = Color.parseColor("#55a0a0a0");

    // In strings such as "sin(#)" below, '#' is the cursor marker that handleOperation removes
    // before inserting the text.
    operationItems = new ArrayList<>();
    // Setup data
    operationItems.add(new Step("(", Operation.VALUE, "(", blueGrey, white, new Key("( )", "(#)", Operation.VALUE), null, null, null, red));
    operationItems.add(new Step(")", Operation.VALUE, ")", blueGrey, white, null, null, null, null, red));
    operationItems.add(new Step("C", Operation.CLEAR_ALL, "", blueGrey, white, null, null, null, null, red));
    operationItems.add(new Step(R.drawable.backspace, Operation.DELETE, "", red, white, null, null, null, null, red));
    operationItems.add(new Step("7", Operation.VALUE, "7", blue, white, new Key("sin(x)", "sin(#)", Operation.SIN), new Key("asin(x)", "asin(#)", Operation.ASIN), null, null, red));
    operationItems.add(new Step("8", Operation.VALUE, "8", blue, white, new Key("cos(x)", "cos(#)", Operation.COS), new Key("acos(x)", "acos(#)", Operation.ACOS), null, null, red));
    operationItems.add(new Step("9", Operation.VALUE, "9", blue, white, new Key("tan(x)", "tan(#)", Operation.TAN), new Key("atan(x)", "atan(#)", Operation.ATAN), null, null, red));
    operationItems.add(new Step("/", Operation.DIVISION, "/", blueGrey, white));
    operationItems.add(new Step("4", Operation.VALUE, "4", blue, white, new Key("x²", "#^(2)", Operation.SQUARE_POWER), new Key("xⁿ", "^(#)", Operation.X_POWER), null, null, red));
    operationItems.add(new Step("5", Operation.VALUE, "5", blue, white, new Key("√", "sqrt(#)", Operation.SQUARE_ROOT), new Key("ⁿ√", "^(1/#)", Operation.X_ROOT), null, null, red));
    operationItems.add(new Step("6", Operation.VALUE, "6", blue, white, new Key("ln", "ln(#)", Operation.NATURAL_LOGARITHM), new Key("log", "log(#)", Operation.LOGARITHM), null, null, red));
    operationItems.add(new Step("*", Operation.TIMES, "*", blueGrey, white));
    operationItems.add(new Step("1", Operation.VALUE, "1", blue, white, new Key("x!", "#!", Operation.FACTORIAL), new Key("abs", "abs(#)", Operation.ABSOLUTE), null, null, red));
    operationItems.add(new Step("2", Operation.VALUE, "2", blue, white, new Key("ceil", "ceil(#)", Operation.CEIL), new Key("floor", "floor(#)", Operation.FLOOR), null, null, red));
    operationItems.add(new Step("3", Operation.VALUE, "3", blue, white, new Key("e", "exp(#)", Operation.EXPONENTIAL), null, null, null));
    operationItems.add(new Step("-", Operation.MINUS, "-", blueGrey, white));
    operationItems.add(new Step("0", Operation.VALUE, "0", blue, white));
    operationItems.add(new Step(".", Operation.VALUE, ".", blue, white));
    operationItems.add(new Step("=", Operation.EQUALS, "=", orange, white));
    operationItems.add(new Step("+", Operation.PLUS, "+", blueGrey, white));

    // Created after operationItems and lineColor are set, because getItem reads both when the page
    // fragment is built.
    pageAdapter = new PageAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.container);
    viewPager.setAdapter(pageAdapter);

    historyItems = new ArrayList<>();
    // On a fresh start there is no bundle and the history starts empty; after recreation it is
    // refilled from the key written in onSaveInstanceState.
    if (savedInstanceState != null) {
      historyItems.addAll(savedInstanceState.<HistoryEntry>getParcelableArrayList("history"));
    }

    historyAdapter = new HistoryAdapter(this, historyItems, new HistoryAdapter.ItemClickListener() {
      @Override
      public void onItemClick(final HistoryEntry historyItem) {
        // Copies the stored expression back into the field and puts the cursor at its end, so
        // further keys append to it.
        currentOperation.setText(historyItem.getExpression());
        currentOperation.setSelection(currentOperation.length());
      }
    });
    historyRecyclerView.setAdapter(historyAdapter);
    // reverseLayout is true, so item 0 (the newest entry) is laid out at the bottom edge of the
    // list.
    historyRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));

  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_scrolling_calc, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle action bar item clicks here.
    final int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onResume() {
    super.onResume();

    // Keep the soft keyboard hidden while still letting the field handle touches
    currentOperation.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        // The event is forwarded so the EditText still moves its cursor and selection; returning
        // true consumes it, so only this listener's handling applies.
        v.onTouchEvent(event);
        final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
      }
    });

    // Runs on every resume, so whatever was in the field is replaced by the "0" placeholder.
    currentOperation.setText("0");
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same "history" key that onCreate reads back.
    outState.putParcelableArrayList("history", historyItems);
  }

  @Override
  public void onOperationLongPress(final View view, final Step operationItem) {
    Log.d(logTag, "onOperationLongPress: operationItem " + operationItem);
    // CLEAR_ALL is the only operation handled here; a long press on it wipes both the history and
    // the field.
    switch (operationItem.getOperation()) {
      case CLEAR_ALL:
        if (historyItems != null) {
          // The removed range is announced before clear(), while size() still reports the entries
          // being removed; after clearing it would be 0.
          historyAdapter.notifyItemRangeRemoved(0, historyItems.size());
          historyItems.clear();
        }

        currentOperation.setText("0");
        break;
    }
  }

  @Override
  public void onOperationClick(final Step step) {
    Log.d(logTag, "onOperationClick: operationItem clicked = " + step);
    handleOperationItem(step);
  }

  @Override
  public void onSubOperationClick(final Step parentStep, final Key key) {
    Log.d(logTag, "onSubOperationClick");
    handleSubItem(key);
  }

  private void handleSubItem(final Key key) {
    handleOperation(key.getOperation(), key.getText());
  }

  private void showSnackbar(final int resMessage) {
    Snackbar.make(mainContent, resMessage, Snackbar.LENGTH_LONG).show();
  }

  private void handleOperationItem(final Step step) {
    handleOperation(step.getOperation(), step.getText());
  }

  /**
   * CLEAR_ALL, EQUALS and DELETE have fixed actions; every other operation inserts charsAddOn over
   * the current selection, with '#' as an optional cursor marker.
   */
  private void handleOperation(final Operation operation, final String charsAddOn) {
    switch (operation) {
      case CLEAR_ALL:
        currentOperation.setText("0");
        // Places the cursor after the placeholder "0" rather than before it.
        currentOperation.setSelection(1);
        break;
      case EQUALS:
        evaluateOperation();
        break;
      case DELETE:
        // Simulates a backspace key-down, so the EditText itself removes the selected text or the
        // character before the cursor.
        currentOperation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        break;
      default:

        // A lone "0" is treated as a placeholder and removed, so pressing "7" gives "7" and not
        // "07".
        if (currentOperation.length() == 1 && currentOperation.getText().charAt(0) == '0') {
          currentOperation.getText().delete(0, 1);
        }
        // Used only in the log message below.
        final int lastLength = currentOperation.getText().length();
        // A missing selection is reported as -1; clamping to 0 makes the text go in at the start.
        int start = Math.max(currentOperation.getSelectionStart(), 0);
        int end = Math.max(currentOperation.getSelectionEnd(), 0);
        // "#" marks where the cursor goes after inserting the text
        final int index;
        final String newCharsAddOn;
        final boolean containsIndexChar;
        if (charsAddOn.contains("#")) {
          index = charsAddOn.indexOf("#");
          newCharsAddOn = charsAddOn.replace("#", "");
          containsIndexChar = true;
        } else {
          index = 0;
          newCharsAddOn = charsAddOn;
          containsIndexChar = false;
        }
        // The selection can run backwards (start after end), so min/max give a valid range; an
        // empty selection makes this a plain insert.
        currentOperation.getText().replace(Math.min(start, end),
                Math.max(start, end),
                newCharsAddOn,
                0,
                newCharsAddOn.length());

        // Example: field "5" with the cursor at 1 and "sqrt(#)" gives index 5, text "5sqrt()", and
        // the cursor moves to 1+5=6, between the parentheses. Templates that start with '#', such
        // as "#^(2)" or "#!", give index 0 and the cursor is not moved explicitly.
        if (index > 0 && containsIndexChar) {
          Log.d(logTag, "handleOperation: lastLength = " + lastLength + ", " +
              "insertIndex = " + index);
          // The offset is measured from the start of the replaced range, which is where the
          // inserted text begins.
          final int newPosition = Math.min(start, end) + index;
          currentOperation.setSelection(newPosition);
          currentOperation.requestFocus();
        }
        break;
    }
  }

  /**
   * Evaluates the field, shows the result in it and records expression and result in history; a
   * parse error resets the field and shows a message instead.
   */
  private void evaluateOperation() {
    String result = currentOperation.getText().toString();
    try {
      // The expression as typed, kept for the history entry because result is overwritten below.
      final String oldResult = result;
      ExpressionBuilder expressionBuilder = new ExpressionBuilder(result);
      final Double doubleValue = expressionBuilder.build().evaluate();
      final String stringValue = doubleValue.toString();
      // Removes a trailing ".0": 12.0 prints as "12.0", its decimal part "0" parses to 0, and "12"
      // is shown. For "0.25" the part "25" is non-zero and is kept. For "1.5E10" the part "5E10"
      // contains "E" and is kept, since dropping it would lose the exponent.
      if (stringValue.contains(".")) {
        final String decimalPart = stringValue.split("\\.")[1];
        if(!decimalPart.contains("E") && Double.parseDouble(decimalPart) == 0){
          result = stringValue.split("\\.")[0];
        } else {
          result = stringValue;
        }
      } else {
        result = stringValue;
      }

      currentOperation.setText(result);
      currentOperation.setSelection(currentOperation.length());
      // Inserted at index 0 to keep newest-first order, followed by the matching single-item
      // notify.
      historyItems.add(0, new HistoryEntry(oldResult, result));
      historyAdapter.notifyItemInserted(0);
      historyRecyclerView.scrollToPosition(0);
    }
    catch (IllegalArgumentException ex) {
      // Only IllegalArgumentException is handled here; the field goes back to "0" and no history
      // entry is added.
      Log.d(logTag, "evaluateOperation: ex " + ex);
      currentOperation.setText("0");
      showSnackbar(R.string.operation_error);
      return;
    }
  }

  @Override
  public boolean onNavigationItemSelected(final MenuItem item) {
    // Handle navigation view item clicks here.
    final int id = item.getItemId();

    // "about" shows a dialog; "rate" opens the store listing. The drawer is closed below for any
    // item.
    if (id == R.id.about) {
      new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.about_content)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          })
          .create()
          .show();
    } else if (id == R.id.rate) {
      final String appPackageName = getPackageName();
      try {
        // The market: URI needs an app that handles it; if none exists, the https store page is
        // opened instead.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
      } catch (ActivityNotFoundException anfe) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
      }
    }

    final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Supplies the single page of keys; getCount is 1, so getItem is only asked for position 0.
   */
  public class PageAdapter extends FragmentPagerAdapter {

    PageAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          // The page fragment receives the key definitions and the separator line colour set in
          // onCreate.
          return OperationPageFactory.newInstance(operationItems, lineColor);
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return 1;
    }
  }

}
