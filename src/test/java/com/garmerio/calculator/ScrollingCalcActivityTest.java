/*
 * Drives the calculator's launcher activity under Robolectric and checks its behaviour through its
 * own views: the key grid, the expression field, the sub-key menus, the history list, the
 * navigation drawer and the toolbar menu. Before each test, start() gets the activity class from
 * the package's launch intent, so the test runs whatever activity the manifest marks as the
 * launcher. Helpers find keys by the resource name button_<row>_<column> or by label, tap them,
 * and then idle the main looper. Idling lets posted work, such as snackbars and menu animations,
 * finish before the asserts read the views.
 */
package com.garmerio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the calculator screen, started the way the launcher starts it and driven by its keys. */
@RunWith(RobolectricTestRunner.class)
public class ScrollingCalcActivityTest {

  /**
   * Kept so a test can save state and recreate the activity; after a recreate, activity must be
   * read from it again.
   */
  private ActivityController<ScrollingCalcActivity> controller;
  private ScrollingCalcActivity activity;

  @Before
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // Taken from the manifest's launcher entry; if there is none this is null and the next line
    // fails with a NullPointerException.
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The cast is unchecked because Class.forName returns Class<?>; setup() takes the activity
    // through create, start, resume and becoming visible.
    controller = Robolectric.buildActivity(
        (Class<ScrollingCalcActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    activity = controller.get();
    // Runs the work that startup posted, so every test begins with a settled screen.
    idle();
  }

  private static void idle() {
    // The main looper is paused in this mode, so this runs every task posted up to one second
    // ahead, which is long enough for delayed UI work such as menu animations to end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private EditText field() {
    return (EditText) activity.findViewById(R.id.current_operation);
  }

  private String text() {
    return field().getText().toString();
  }

  private View key(final int row, final int column) {
    // Looks up the id by name; for example, row 2 column 3 gives button_2_3. An unknown name
    // yields 0, and findViewById then returns null.
    final int id = activity.getResources().getIdentifier("button_" + row + "_" + column, "id", activity.getPackageName());
    return activity.findViewById(id);
  }

  private static String label(final View key, final int id) {
    return ((TextView) key.findViewById(id)).getText().toString();
  }

  /** Taps the key labelled with each character; "<" is the delete key. */
  private void type(final String keys) {
    for (final char c : keys.toCharArray()) {
      keyLabelled(String.valueOf(c)).performClick();
    }
    // The looper is idled once after the whole sequence rather than after each key, so the keys
    // are tapped back to back.
    idle();
  }

  private View keyLabelled(final String wanted) {
    for (int row = 1; row <= 5; row++) {
      for (int column = 1; column <= 4; column++) {
        final View key = key(row, column);
        // The delete key shows an image instead of text, so it is matched by its place at row 1
        // column 4 rather than by its label. The search goes row by row, and the first match wins.
        if (wanted.equals("<") ? row == 1 && column == 4 : wanted.equals(label(key, R.id.center_text_view))) {
          return key;
        }
      }
    }
    throw new AssertionError("no key " + wanted);
  }

  private List<SubActionButton> openSubKeys(final String keyLabel) {
    // A long press opens the key's sub-key menu; idling lets its buttons be attached before they
    // are collected.
    keyLabelled(keyLabel).performLongClick();
    idle();
    return subKeysShown();
  }

  private List<SubActionButton> subKeysShown() {
    // The sub-key buttons are added to the activity's content frame, not inside the key, so they
    // are found by scanning its direct children; an empty list means no menu is open.
    final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    final List<SubActionButton> items = new ArrayList<>();
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof SubActionButton) {
        items.add((SubActionButton) content.getChildAt(i));
      }
    }
    return items;
  }

  private void subKey(final String keyLabel, final int item) {
    // item is an index in the order the buttons appear in the content frame.
    openSubKeys(keyLabel).get(item).performClick();
    idle();
  }

  private RecyclerView history() {
    return (RecyclerView) activity.findViewById(R.id.history_recycler_view);
  }

  private String historyRow(final int position) {
    // findViewHolderForAdapterPosition returns null for a row that is not laid out, so reading
    // such a position throws. The asserts show that position 0 holds the newest entry.
    return ((TextView) history().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.content))
        .getText().toString();
  }

  private String snackbarText() {
    final View snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
    // Returns null when no snackbar is on screen.
    return snackbarText == null ? null : ((TextView) snackbarText).getText().toString();
  }

  @Test
  public void startShowsTheKeysAnEmptyFieldAndNoHistory() {
    assertEquals("0", text());
    // Labels in row-major order over the 5 by 4 grid; null marks the image-only delete key. For
    // example, i = 7 gives row 2, column 4, which is "/".
    final String[] labels = {"(", ")", "C", null, "7", "8", "9", "/", "4", "5", "6", "*", "1", "2", "3", "-", "0", ".", "=", "+"};
    for (int i = 0; i < 20; i++) {
      final View key = key(i / 4 + 1, i % 4 + 1);
      if (labels[i] == null) {
        assertEquals(View.VISIBLE, key.findViewById(R.id.center_image_view).getVisibility());
        assertEquals(View.GONE, key.findViewById(R.id.center_text_view).getVisibility());
      } else {
        assertEquals(labels[i], label(key, R.id.center_text_view));
      }
    }
    assertEquals("sin(x)", label(keyLabelled("7"), R.id.top_left_text_view));
    assertEquals("asin(x)", label(keyLabelled("7"), R.id.top_right_text_view));
    assertEquals(View.GONE, keyLabelled("0").findViewById(R.id.top_left_text_view).getVisibility());
    // The equals key is tinted orange by a color filter on its inner background view.
    assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.md_orange_500), PorterDuff.Mode.SRC_ATOP),
        keyLabelled("=").findViewById(R.id.view).getBackground().getColorFilter());
    for (final int line : new int[] {R.id.l_1_1, R.id.l_5_3, R.id.l_4}) {
      // The grid's divider lines share one translucent grey.
      assertEquals(Color.parseColor("#55a0a0a0"), ((ColorDrawable) activity.findViewById(line).getBackground()).getColor());
    }
    assertEquals(0, history().getAdapter().getItemCount());
  }

  @Test
  public void keysInsertTheirTextAtTheCursor() {
    type("78.5");
    assertEquals("78.5", text());
    // Selecting indices 1 to 3 covers "8.", so the next key replaces the selection and 78.5
    // becomes 795.
    field().setSelection(1, 3);
    type("9");
    assertEquals("795", text());
    // C resets the field to "0", and the next key replaces that 0 rather than adding to it, so no
    // leading zero is left.
    type("C(2+3)");
    assertEquals("(2+3)", text());
  }

  @Test
  public void equalsEvaluatesIntoFieldAndHistory() {
    type("(2+3)=");
    assertEquals("5", text());
    // A history row reads "expression = result"; a whole result such as 5 is shown without a
    // decimal part.
    assertEquals("(2+3) = 5", historyRow(0));
    type("C7/2=");
    assertEquals("3.5", text());
    assertEquals("7/2 = 3.5", historyRow(0));
    assertEquals(2, history().getAdapter().getItemCount());
  }

  @Test
  public void malformedExpressionsResetFieldAndShowError() {
    for (final String expression : new String[] {"5*=", "(2))=", "1/0="}) {
      type("C" + expression);
      // The expression is the assert message, so a failure names its case.
      assertEquals(expression, "0", text());
      assertEquals(activity.getString(R.string.operation_error), snackbarText());
    }
    assertEquals(0, history().getAdapter().getItemCount());
  }

  @Test
  public void deleteAndClearEditTheField() {
    type("123");
    // The cursor sits after "12", and delete removes the character before it.
    field().setSelection(2);
    type("<");
    assertEquals("13", text());
    type("C");
    assertEquals("0", text());
  }

  @Test
  public void longPressOnClearEmptiesHistory() {
    type("1+1=");
    keyLabelled("C").performLongClick();
    idle();
    assertEquals(0, history().getAdapter().getItemCount());
    // Checking the child count as well proves that the rows' views are gone, not only the
    // adapter's entries.
    assertEquals(0, history().getChildCount());
    assertEquals("0", text());
  }

  @Test
  public void subKeysOpenAroundTheKeyAndInsertTheirText() {
    final List<SubActionButton> items = openSubKeys("7");
    // The two items match the key's corner labels; the first inserts "sin()" and leaves the cursor
    // between the brackets, at index 4.
    assertEquals(2, items.size());
    items.get(0).performClick();
    idle();
    assertEquals("sin()", text());
    assertEquals(4, field().getSelectionStart());
    assertTrue(subKeysShown().isEmpty());
    // A tap while the menu is open only closes it.
    assertEquals(2, openSubKeys("7").size());
    // This tap only closes the open menu, so "8" is not inserted.
    type("8");
    assertEquals("sin()", text());
    assertTrue(subKeysShown().isEmpty());
  }

  @Test
  public void scientificFunctionsEvaluate() {
    // Each sub-key inserts its template at the cursor, and the digits typed next fill it; for
    // example, ln on key 6 followed by 1 gives ln(1). A history row shows the text as it was
    // typed.
    subKey("6", 0);
    type("1=");
    assertEquals("ln(1) = 0", historyRow(0));
    type("C");
    subKey("6", 1);
    type("100=");
    assertEquals("log(100) = 2", historyRow(0));
    type("C5");
    subKey("1", 0);
    type("=");
    assertEquals("5! = 120", historyRow(0));
    type("C3");
    subKey("4", 0);
    type("=");
    assertEquals("3^(2) = 9", historyRow(0));
    type("C8");
    subKey("5", 1);
    type("3=");
    assertEquals("8^(1/3) = 2", historyRow(0));
  }

  @Test
  public void tappingHistoryRowReusesItsExpression() {
    type("(2+3)=C");
    // C clears the field but not the history; tapping a row puts its expression back with the
    // cursor at its end, which is 5, the length of "(2+3)".
    history().findViewHolderForAdapterPosition(0).itemView.performClick();
    assertEquals("(2+3)", text());
    assertEquals(5, field().getSelectionStart());
  }

  @Test
  public void historySurvivesRecreation() {
    type("2*4=");
    final Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // A bundle with no file descriptors can be parcelled, so the saved history can survive the
    // process being killed.
    assertFalse(state.hasFileDescriptors());
    // recreate() builds a new activity instance, so the reference must be read from the controller
    // again.
    controller.recreate();
    activity = controller.get();
    idle();
    assertEquals(1, history().getAdapter().getItemCount());
    assertEquals("2*4 = 8", historyRow(0));
  }

  @Test
  public void drawerAboutShowsDialogAndRateOpensStore() {
    final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    // The drawer is opened first so the later assert proves that choosing About closes it.
    drawer.openDrawer(GravityCompat.START);
    idle();
    final NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
    // Fires the same selection listener that a tap on the menu item fires.
    nav.getMenu().performIdentifierAction(R.id.about, 0);
    idle();
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.app_name),
        ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(activity.getString(R.string.about_content),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));

    nav.getMenu().performIdentifierAction(R.id.rate, 0);
    // By default Robolectric records a started intent even when no app can handle it, so the
    // market link is what gets recorded here.
    final Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.garmerio.calculator", store.getDataString());
  }

  @Test
  public void rateFallsBackToTheWebStoreWhenNoAppHandlesMarketLinks() {
    final Application app = RuntimeEnvironment.getApplication();
    final Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=com.garmerio.calculator"));
    final ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
    // With activity checking on, starting an intent that nothing resolves throws
    // ActivityNotFoundException. Only the web link resolves here, so the activity must catch the
    // failed market link and open the web page instead.
    shadowOf(app).checkActivities(true);
    final NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
    nav.getMenu().performIdentifierAction(R.id.rate, 0);
    // filterEquals compares action, data, type, component and categories, but not extras.
    assertTrue(web.filterEquals(shadowOf(activity).getNextStartedActivity()));
  }

  @Test
  public void optionsMenuHandlesSettings() {
    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
    // performIdentifierAction returns true when the selection was handled.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
  }

  @Test
  public void touchingTheFieldPlacesCursorAndKeepsKeyboardHidden() {
    type("12345");
    final EditText field = field();
    final long now = SystemClock.uptimeMillis();
    // Both events share the same down time, and the up comes 10 ms later at the same point near
    // the field's start, which makes a tap.
    field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    field.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    idle();
    assertEquals(0, field.getSelectionStart());
    final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }
}
