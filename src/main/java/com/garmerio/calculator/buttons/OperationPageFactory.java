/*
 * Shows a fixed grid of 20 operation buttons in five rows of four inside a support-library
 * fragment, and passes taps and long presses on them to a host that implements OperationListener.
 * newInstance packs a list of Step objects and a line colour into the fragment arguments.
 * onCreateView inflates the layout, collects the 20 buttons and 19 line views in row order, wires
 * the listeners, and copies the steps into the operations list. onResume then draws each step onto
 * the button with the same index and paints the lines. A long press also builds a circular menu of
 * up to four sub-items from the step's corner keys, and the shared popup field lets taps, long
 * presses and sub-items close that menu.
 */
package com.garmerio.calculator.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerio.calculator.LineView;
import com.garmerio.calculator.R;
import com.garmerio.calculator.model.Key;
import com.garmerio.calculator.model.Step;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing a grid of 20 operation buttons.
 */
public class OperationPageFactory extends Fragment implements View.OnLongClickListener {

    /**
     * Log tag for the two press handlers, taken from the runtime class, so a subclass would log
     * under its own simple name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * The inflated layout, kept after onCreateView and returned from it; every button and line
     * view is looked up inside it.
     */
    private View rootView;
    /**
     * Created in onCreate and used only by onLongClick, which posts the delayed opening of the
     * popup through it.
     */
    private Handler handler;

    /**
     * The step list exactly as read from the arguments; operations is built from it and is the
     * list the handlers index.
     */
    private ArrayList<Step> initialOperations;
    /**
     * Steps in row-major order, where button row r, column c reads index (r-1)*4 + (c-1);
     * button_3_2 therefore reads 2*4 + 1 = 9. onResume reads indices 0 to 19 with get, so the list
     * must hold at least 20 steps.
     */
    private List<Step> operations;
    /**
     * Read from the "lineColor" argument in onCreateView and painted onto every line view by
     * applyLineColor.
     */
    private int lineColor;
    /**
     * Button views in the same row-major order as operations, so onResume can pair index i of each
     * list; the capacity of 20 matches the grid.
     */
    private List<View> buttonViews = new ArrayList<>(20);
    /**
     * The 19 divider views, kept only so applyLineColor can colour them together.
     */
    private List<LineView> lineViews = new ArrayList<>();


    /**
     * Fragments are recreated through a public no-argument constructor, so all state arrives
     * through the arguments that newInstance sets.
     */
    public OperationPageFactory() {
    }

    /**
     * The keys "operations" and "lineColor" must match the ones onCreateView reads back. Arguments
     * are kept across recreation of the fragment, so the same steps and colour come back after a
     * configuration change.
     */
    public static OperationPageFactory newInstance(ArrayList<Step> operations, int lineColor) {
        OperationPageFactory frag = new OperationPageFactory();
        Bundle b = new Bundle();
        b.putParcelableArrayList("operations", operations);
        b.putInt("lineColor", lineColor);
        frag.setArguments(b);
        return frag;
    }

    /**
     * A value of 0 in a colour or resource field means "leave the layout default". The background
     * is tinted only for a non-zero getBackgroundColor(). A non-zero getImageResource() is shown in
     * preference to the label, and the label is used only when it is non-empty. A non-zero
     * getForegroundColor() is applied to the centre and to all four corners.
     */
    private void bindButton(View button, Step operation) {
        // the background
        if (operation.getBackgroundColor() != 0)
            button.findViewById(R.id.view).getBackground().setColorFilter(operation.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

        // the center part, which are either text or an image
        if (operation.getImageResource() != 0) {
            ((ImageView) button.findViewById(R.id.center_image_view)).setImageResource(operation.getImageResource());
            // Showing the image and hiding the text also undoes an earlier text binding on the
            // same button, since bindButton runs again on every resume.
            button.findViewById(R.id.center_image_view).setVisibility(View.VISIBLE);
            button.findViewById(R.id.center_text_view).setVisibility(View.GONE);

            // SRC_ATOP paints the colour only where the drawable has pixels, so the image keeps
            // its shape and takes the foreground colour.
            if (operation.getForegroundColor() != 0)
                ((ImageView) button.findViewById(R.id.center_image_view)).setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
        } else if (operation.getLabel() != null && operation.getLabel().length() > 0) {
            ((TextView) button.findViewById(R.id.center_text_view)).setText(operation.getLabel());
            // The mirror of the image branch. When neither an image nor a label is set, neither
            // visibility is touched and the layout defaults remain.
            button.findViewById(R.id.center_image_view).setVisibility(View.GONE);
            button.findViewById(R.id.center_text_view).setVisibility(View.VISIBLE);

            // Text takes the colour directly; no filter is needed as it is for images.
            if (operation.getForegroundColor() != 0)
                ((TextView) button.findViewById(R.id.center_text_view)).setTextColor(operation.getForegroundColor());
        }

        // the top left item
        if (operation.getFirst() != null) {
            // In each corner, a non-zero getImageResource() wins over getSymbol(). The corner view
            // is only ever made visible here, never hidden again, so a corner keeps whatever
            // visibility the layout gives it when the key is absent.
            if (operation.getFirst().getImageResource() != 0) {
                ((ImageView) button.findViewById(R.id.top_left_image_view)).setImageResource(operation.getFirst().getImageResource());
                // Corners take the parent step's getForegroundColor(), not a colour of their own
                // key, so all four corners match the centre.
                button.findViewById(R.id.top_left_image_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((ImageView) button.findViewById(R.id.top_left_image_view)).setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (!operation.getFirst().getSymbol().isEmpty()) {
                ((TextView) button.findViewById(R.id.top_left_text_view)).setText(operation.getFirst().getSymbol());
                // getSymbol() is read without a null check, so a key that has no image must supply
                // a non-null symbol.
                button.findViewById(R.id.top_left_text_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((TextView) button.findViewById(R.id.top_left_text_view)).setTextColor(operation.getForegroundColor());
            }
        }

        // the top right item
        if (operation.getSecond() != null) {
            // Same rules as the top-left corner, applied to getSecond() and the top-right views.
            if (operation.getSecond().getImageResource() != 0) {
                ((ImageView) button.findViewById(R.id.top_right_image_view)).setImageResource(operation.getSecond().getImageResource());
                button.findViewById(R.id.top_right_image_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((ImageView) button.findViewById(R.id.top_right_image_view)).setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (!operation.getSecond().getSymbol().isEmpty()) {
                ((TextView) button.findViewById(R.id.top_right_text_view)).setText(operation.getSecond().getSymbol());
                button.findViewById(R.id.top_right_text_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((TextView) button.findViewById(R.id.top_right_text_view)).setTextColor(operation.getForegroundColor());
            }
        }

        // the bottom left item
        if (operation.getThird() != null) {
            // Same rules as the top-left corner, applied to getThird() and the bottom-left views.
            if (operation.getThird().getImageResource() != 0) {
                ((ImageView) button.findViewById(R.id.bottom_left_image_view)).setImageResource(operation.getThird().getImageResource());
                button.findViewById(R.id.bottom_left_image_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((ImageView) button.findViewById(R.id.bottom_left_image_view)).setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (!operation.getThird().getSymbol().isEmpty()) {
                ((TextView) button.findViewById(R.id.bottom_left_text_view)).setText(operation.getThird().getSymbol());
                button.findViewById(R.id.bottom_left_text_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((TextView) button.findViewById(R.id.bottom_left_text_view)).setTextColor(operation.getForegroundColor());
            }
        }

        // the bottom right item
        if (operation.getFourth() != null) {
            // Same rules as the top-left corner, applied to getFourth() and the bottom-right
            // views.
            if (operation.getFourth().getImageResource() != 0) {
                ((ImageView) button.findViewById(R.id.bottom_right_image_view)).setImageResource(operation.getFourth().getImageResource());
                button.findViewById(R.id.bottom_right_image_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((ImageView) button.findViewById(R.id.bottom_right_image_view)).setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (!operation.getFourth().getSymbol().isEmpty()) {
                ((TextView) button.findViewById(R.id.bottom_right_text_view)).setText(operation.getFourth().getSymbol());
                button.findViewById(R.id.bottom_right_text_view).setVisibility(View.VISIBLE);

                if (operation.getForegroundColor() != 0)
                    ((TextView) button.findViewById(R.id.bottom_right_text_view)).setTextColor(operation.getForegroundColor());
            }
        }
    }

    /**
     * Gives all 19 line views one flat background colour. It runs in onResume after the buttons
     * are bound, so the colour follows the value read in onCreateView.
     */
    private void applyLineColor() {
        for (LineView v : lineViews)
            v.setBackgroundColor(lineColor);
    }

    /**
     * The steps and line colour are read from the arguments only at the end of this method, after
     * the listeners are wired. No tap can arrive before the returned view is on screen, so the
     * handlers never see an empty operations list.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Locate the views for manipulation later.
        rootView = inflater.inflate(R.layout.fragment_buttons, container, false);

        // Button ids follow button_<row>_<column>, with rows 1 to 5 and columns 1 to 4.
        final View button1_1 = rootView.findViewById(R.id.button_1_1);
        final View button1_2 = rootView.findViewById(R.id.button_1_2);
        final View button1_3 = rootView.findViewById(R.id.button_1_3);
        final View button1_4 = rootView.findViewById(R.id.button_1_4);

        final View button2_1 = rootView.findViewById(R.id.button_2_1);
        final View button2_2 = rootView.findViewById(R.id.button_2_2);
        final View button2_3 = rootView.findViewById(R.id.button_2_3);
        final View button2_4 = rootView.findViewById(R.id.button_2_4);

        final View button3_1 = rootView.findViewById(R.id.button_3_1);
        final View button3_2 = rootView.findViewById(R.id.button_3_2);
        final View button3_3 = rootView.findViewById(R.id.button_3_3);
        final View button3_4 = rootView.findViewById(R.id.button_3_4);

        final View button4_1 = rootView.findViewById(R.id.button_4_1);
        final View button4_2 = rootView.findViewById(R.id.button_4_2);
        final View button4_3 = rootView.findViewById(R.id.button_4_3);
        final View button4_4 = rootView.findViewById(R.id.button_4_4);

        final View button5_1 = rootView.findViewById(R.id.button_5_1);
        final View button5_2 = rootView.findViewById(R.id.button_5_2);
        final View button5_3 = rootView.findViewById(R.id.button_5_3);
        final View button5_4 = rootView.findViewById(R.id.button_5_4);

        // Line ids l_<row>_<n> give three lines per row. The four l_<n> ids below are the
        // remaining lines, and all 19 are gathered only for colouring.
        final LineView line1_1 = (LineView) rootView.findViewById(R.id.l_1_1);
        final LineView line1_2 = (LineView) rootView.findViewById(R.id.l_1_2);
        final LineView line1_3 = (LineView) rootView.findViewById(R.id.l_1_3);

        final LineView line2_1 = (LineView) rootView.findViewById(R.id.l_2_1);
        final LineView line2_2 = (LineView) rootView.findViewById(R.id.l_2_2);
        final LineView line2_3 = (LineView) rootView.findViewById(R.id.l_2_3);

        final LineView line3_1 = (LineView) rootView.findViewById(R.id.l_3_1);
        final LineView line3_2 = (LineView) rootView.findViewById(R.id.l_3_2);
        final LineView line3_3 = (LineView) rootView.findViewById(R.id.l_3_3);

        final LineView line4_1 = (LineView) rootView.findViewById(R.id.l_4_1);
        final LineView line4_2 = (LineView) rootView.findViewById(R.id.l_4_2);
        final LineView line4_3 = (LineView) rootView.findViewById(R.id.l_4_3);

        final LineView line5_1 = (LineView) rootView.findViewById(R.id.l_5_1);
        final LineView line5_2 = (LineView) rootView.findViewById(R.id.l_5_2);
        final LineView line5_3 = (LineView) rootView.findViewById(R.id.l_5_3);

        final LineView line1 = (LineView) rootView.findViewById(R.id.l_1);
        final LineView line2 = (LineView) rootView.findViewById(R.id.l_2);
        final LineView line3 = (LineView) rootView.findViewById(R.id.l_3);
        final LineView line4 = (LineView) rootView.findViewById(R.id.l_4);

        // The view can be created more than once while the fragment object and its lists persist.
        // Clearing first stops stale views from an earlier layout staying at indices 0 to 19,
        // where onResume would bind them instead of the new ones.
        buttonViews.clear();
        buttonViews.add(button1_1);
        buttonViews.add(button1_2);
        buttonViews.add(button1_3);
        buttonViews.add(button1_4);

        buttonViews.add(button2_1);
        buttonViews.add(button2_2);
        buttonViews.add(button2_3);
        buttonViews.add(button2_4);

        buttonViews.add(button3_1);
        buttonViews.add(button3_2);
        buttonViews.add(button3_3);
        buttonViews.add(button3_4);

        buttonViews.add(button4_1);
        buttonViews.add(button4_2);
        buttonViews.add(button4_3);
        buttonViews.add(button4_4);

        buttonViews.add(button5_1);
        buttonViews.add(button5_2);
        buttonViews.add(button5_3);
        buttonViews.add(button5_4);

        // Cleared for the same reason as buttonViews, so applyLineColor only colours lines that
        // belong to the current layout.
        lineViews.clear();
        lineViews.add(line1_1);
        lineViews.add(line1_2);
        lineViews.add(line1_3);

        lineViews.add(line2_1);
        lineViews.add(line2_2);
        lineViews.add(line2_3);

        lineViews.add(line3_1);
        lineViews.add(line3_2);
        lineViews.add(line3_3);

        lineViews.add(line4_1);
        lineViews.add(line4_2);
        lineViews.add(line4_3);

        lineViews.add(line5_1);
        lineViews.add(line5_2);
        lineViews.add(line5_3);

        lineViews.add(line1);
        lineViews.add(line2);
        lineViews.add(line3);
        lineViews.add(line4);

        // One listener serves all 20 buttons and tells them apart by view id. It is kept in a
        // field so onLongClick can set it on the pressed button again after building a popup.
        buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(tag, "onClick: view.getId() = " + view.getId());
                // While the popup is open, a tap only closes it and returns.
                // The tapped button's operation is not sent to the listener.
                if (popup != null && popup.isOpen()) {
                    popup.close(true);
                    return;
                }

                // Each case uses the row-major index; button_4_3, for example, reads (4-1)*4 +
                // (3-1) = 14. Each case returns after notifying, and with no listener a tap does
                // nothing.
                switch (view.getId()) {
                    case R.id.button_1_1:
                        if (listener != null) listener.onOperationClick(operations.get(0));
                        return;
                    case R.id.button_1_2:
                        if (listener != null) listener.onOperationClick(operations.get(1));
                        return;
                    case R.id.button_1_3:
                        if (listener != null) listener.onOperationClick(operations.get(2));
                        return;
                    case R.id.button_1_4:
                        if (listener != null) listener.onOperationClick(operations.get(3));
                        return;

                    case R.id.button_2_1:
                        if (listener != null) listener.onOperationClick(operations.get(4));
                        return;
                    case R.id.button_2_2:
                        if (listener != null) listener.onOperationClick(operations.get(5));
                        return;
                    case R.id.button_2_3:
                        if (listener != null) listener.onOperationClick(operations.get(6));
                        return;
                    case R.id.button_2_4:
                        if (listener != null) listener.onOperationClick(operations.get(7));
                        return;

                    case R.id.button_3_1:
                        if (listener != null) listener.onOperationClick(operations.get(8));
                        return;
                    case R.id.button_3_2:
                        if (listener != null) listener.onOperationClick(operations.get(9));
                        return;
                    case R.id.button_3_3:
                        if (listener != null) listener.onOperationClick(operations.get(10));
                        return;
                    case R.id.button_3_4:
                        if (listener != null) listener.onOperationClick(operations.get(11));
                        return;

                    case R.id.button_4_1:
                        if (listener != null) listener.onOperationClick(operations.get(12));
                        return;
                    case R.id.button_4_2:
                        if (listener != null) listener.onOperationClick(operations.get(13));
                        return;
                    case R.id.button_4_3:
                        if (listener != null) listener.onOperationClick(operations.get(14));
                        return;
                    case R.id.button_4_4:
                        if (listener != null) listener.onOperationClick(operations.get(15));
                        return;

                    case R.id.button_5_1:
                        if (listener != null) listener.onOperationClick(operations.get(16));
                        return;
                    case R.id.button_5_2:
                        if (listener != null) listener.onOperationClick(operations.get(17));
                        return;
                    case R.id.button_5_3:
                        if (listener != null) listener.onOperationClick(operations.get(18));
                        return;
                    case R.id.button_5_4:
                        if (listener != null) listener.onOperationClick(operations.get(19));
                        return;
                }
            }
        };
        // Set some click event listeners.
        button1_1.setOnClickListener(buttonClickListener);
        // All 20 buttons share the one listener, so a change to tap handling applies to the whole
        // grid.
        button1_2.setOnClickListener(buttonClickListener);
        button1_3.setOnClickListener(buttonClickListener);
        button1_4.setOnClickListener(buttonClickListener);

        button2_1.setOnClickListener(buttonClickListener);
        button2_2.setOnClickListener(buttonClickListener);
        button2_3.setOnClickListener(buttonClickListener);
        button2_4.setOnClickListener(buttonClickListener);

        button3_1.setOnClickListener(buttonClickListener);
        button3_2.setOnClickListener(buttonClickListener);
        button3_3.setOnClickListener(buttonClickListener);
        button3_4.setOnClickListener(buttonClickListener);

        button4_1.setOnClickListener(buttonClickListener);
        button4_2.setOnClickListener(buttonClickListener);
        button4_3.setOnClickListener(buttonClickListener);
        button4_4.setOnClickListener(buttonClickListener);

        button5_1.setOnClickListener(buttonClickListener);
        button5_2.setOnClickListener(buttonClickListener);
        button5_3.setOnClickListener(buttonClickListener);
        button5_4.setOnClickListener(buttonClickListener);

        // The fragment itself handles long presses. onLongClick always returns true, which
        // consumes the event, so a long press never also fires the tap listener.
        button1_1.setOnLongClickListener(this);
        button1_2.setOnLongClickListener(this);
        button1_3.setOnLongClickListener(this);
        button1_4.setOnLongClickListener(this);

        button2_1.setOnLongClickListener(this);
        button2_2.setOnLongClickListener(this);
        button2_3.setOnLongClickListener(this);
        button2_4.setOnLongClickListener(this);

        button3_1.setOnLongClickListener(this);
        button3_2.setOnLongClickListener(this);
        button3_3.setOnLongClickListener(this);
        button3_4.setOnLongClickListener(this);

        button4_1.setOnLongClickListener(this);
        button4_2.setOnLongClickListener(this);
        button4_3.setOnLongClickListener(this);
        button4_4.setOnLongClickListener(this);

        button5_1.setOnLongClickListener(this);
        button5_2.setOnLongClickListener(this);
        button5_3.setOnLongClickListener(this);
        button5_4.setOnLongClickListener(this);

        // Reads back the arguments that newInstance stored.
        Bundle b = getArguments();
        if (b != null) initialOperations = b.getParcelableArrayList("operations");
        // The copy is a separate list holding the same Step objects, so adding to or removing from
        // operations leaves initialOperations as it was.
        operations = new ArrayList<>(initialOperations);
        lineColor = b.getInt("lineColor");
        return rootView;
    }

    /**
     * The host context must implement OperationListener, otherwise attaching fails at once with a
     * RuntimeException instead of failing later. The listener stays set until onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OperationListener) {
            listener = (OperationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OperationListener");
        }
    }

    /**
     * Only defers to the superclass; all view setup happens in onCreateView and onResume.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The no-argument Handler binds to the looper of the thread running onCreate. Its
     * handleMessage adds nothing, so it serves only to schedule the Runnable in onLongClick.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Null until a long press on a step with at least one corner key builds a menu. It is set back
     * to null when a long press closes the open menu.
     */
    private FloatingActionMenu popup;
    /**
     * Set in onAttach and cleared in onDetach, which is why every callback checks it for null
     * first.
     */
    private OperationListener listener;
    /**
     * Assigned in onCreateView; onLongClick sets it on the pressed button again after building a
     * menu.
     */
    private View.OnClickListener buttonClickListener;

    @SuppressLint("HandlerLeak")
    @Override
    public boolean onLongClick(final View v) {
        // The listener is notified before the popup check below, so even a long press that only
        // closes an open menu still reports onOperationLongPress.
        Log.d(tag, "onLongClick: v.getId() = " + v.getId());
        // One builder produces every sub-item. setContentView is called again before each build,
        // so each item gets its own content view.
        SubActionButton.Builder menuItemBuilder = new SubActionButton.Builder(getActivity());
        final Step operation;
        // the sub menu opens to the right by default and to the left for the two right columns
        int angle = 90;
        // Cases use the same row-major index as taps. Columns 3 and 4 set angle to -270, so the
        // arc from -90 to -270 passes through -180 and fans left. Columns 1 and 2 keep 90, so the
        // arc from -90 to 90 passes through 0 and fans right. With no listener, operation is left
        // null.
        switch (v.getId()) {
            case R.id.button_1_1:
                if (listener != null) {
                    operation = operations.get(0);
                    listener.onOperationLongPress(v, operations.get(0));
                } else operation = null;
                break;
            case R.id.button_1_2:
                if (listener != null) {
                    operation = operations.get(1);
                    listener.onOperationLongPress(v, operations.get(1));
                } else operation = null;
                break;
            case R.id.button_1_3:
                if (listener != null) {
                    operation = operations.get(2);
                    listener.onOperationLongPress(v, operations.get(2));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_1_4:
                if (listener != null) {
                    operation = operations.get(3);
                    listener.onOperationLongPress(v, operations.get(3));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_2_1:
                if (listener != null) {
                    operation = operations.get(4);
                    listener.onOperationLongPress(v, operations.get(4));
                } else operation = null;
                break;
            case R.id.button_2_2:
                if (listener != null) {
                    operation = operations.get(5);
                    listener.onOperationLongPress(v, operations.get(5));
                } else operation = null;
                break;
            case R.id.button_2_3:
                if (listener != null) {
                    operation = operations.get(6);
                    listener.onOperationLongPress(v, operations.get(6));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_2_4:
                if (listener != null) {
                    operation = operations.get(7);
                    listener.onOperationLongPress(v, operations.get(7));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_3_1:
                if (listener != null) {
                    operation = operations.get(8);
                    listener.onOperationLongPress(v, operations.get(8));
                } else operation = null;
                break;
            case R.id.button_3_2:
                if (listener != null) {
                    operation = operations.get(9);
                    listener.onOperationLongPress(v, operations.get(9));
                } else operation = null;
                break;
            case R.id.button_3_3:
                if (listener != null) {
                    operation = operations.get(10);
                    listener.onOperationLongPress(v, operations.get(10));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_3_4:
                if (listener != null) {
                    operation = operations.get(11);
                    listener.onOperationLongPress(v, operations.get(11));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_4_1:
                if (listener != null) {
                    operation = operations.get(12);
                    listener.onOperationLongPress(v, operations.get(12));
                } else operation = null;
                break;
            case R.id.button_4_2:
                if (listener != null) {
                    operation = operations.get(13);
                    listener.onOperationLongPress(v, operations.get(13));
                } else operation = null;
                break;
            case R.id.button_4_3:
                if (listener != null) {
                    operation = operations.get(14);
                    listener.onOperationLongPress(v, operations.get(14));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_4_4:
                if (listener != null) {
                    operation = operations.get(15);
                    listener.onOperationLongPress(v, operations.get(15));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_5_1:
                if (listener != null) {
                    operation = operations.get(16);
                    listener.onOperationLongPress(v, operations.get(16));
                } else operation = null;
                break;
            case R.id.button_5_2:
                if (listener != null) {
                    operation = operations.get(17);
                    listener.onOperationLongPress(v, operations.get(17));
                } else operation = null;
                break;
            case R.id.button_5_3:
                if (listener != null) {
                    operation = operations.get(18);
                    listener.onOperationLongPress(v, operations.get(18));
                    angle = -270;
                } else operation = null;
                break;
            case R.id.button_5_4:
                if (listener != null) {
                    operation = operations.get(19);
                    listener.onOperationLongPress(v, operations.get(19));
                    angle = -270;
                } else operation = null;
                break;
            default:
                operation = null;
        }
        // A long press while the popup is open closes it and drops the reference.
        // The next long press then builds a fresh popup instead of reusing this one.
        if (popup != null && popup.isOpen()) {
            popup.close(true);
            popup = null;
            return true;
        }
        // A menu is built only when at least one corner key exists. A key with neither image nor
        // symbol yields no item below, so the menu's items are the keys that pass the same test
        // bindButton uses to show a corner.
        if (operation.getFirst() != null || operation.getSecond() != null || operation.getThird() != null || operation.getFourth() != null) {
            // The menu is anchored to the pressed button, with its radius taken from a dimension
            // resource and cut to whole pixels by the int cast.
            FloatingActionMenu.Builder menuBuilder = new FloatingActionMenu.Builder(getActivity()).setStartAngle(-90).setEndAngle(angle)
                    .setRadius((int) getResources().getDimension(R.dimen.sub_operation_radius))
                    .attachTo(v);
            // The same test bindButton uses to show a corner, so the menu offers exactly the
            // corner keys drawn on the button.
            if (operation.getFirst() != null && (operation.getFirst().getImageResource() != 0 || !operation.getFirst().getSymbol().isEmpty())) {
                SubActionButton item;
                // A non-zero getImageResource() is used as a drawable resource id and takes
                // precedence over getSymbol(). A non-zero getForegroundColor() tints the content, the
                // same way bindButton tints the corner items.
                if (operation.getFirst().getImageResource() != 0) {
                    ImageView contentView = new ImageView(getContext());
                    contentView.setImageDrawable(getResources().getDrawable(operation.getFirst().getImageResource()));
                    // build() uses the current content view. The colour filter and padding are
                    // applied to that same ImageView afterwards and still take effect inside the
                    // item.
                    item = menuItemBuilder.setContentView(contentView).build();
                    contentView.setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
                    // A padding of 8 raw pixels on every side, with no density scaling.
                    contentView.setPadding(8, 8, 8, 8);
                } else {
                    TextView contentView = new TextView(getContext());
                    contentView.setText(operation.getFirst().getSymbol());
                    if (operation.getForegroundColor() != 0)
                        contentView.setTextColor(operation.getForegroundColor());
                    // Pixels, as getDimension returns.
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_operation_button_text_size));
                    item = menuItemBuilder.setContentView(contentView).build();
                }
                // Replaces the size in the item's existing layout params with a square of
                // sub_operation_button_size pixels; all four items use the same size.
                ViewGroup.LayoutParams params = item.getLayoutParams();
                params.width = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                params.height = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                item.setLayoutParams(params);

                // getSubOperationColor() tints the item background, while getForegroundColor() tints
                // its content.
                item.getBackground().setColorFilter(operation.getSubOperationColor(), PorterDuff.Mode.SRC_ATOP);
                menuBuilder.addSubActionView(item);
                // The handler reports the parent step together with the corner key that was
                // tapped, then closes the popup. Without the listener, the tap does
                // nothing and the popup remains as it is.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            listener.onSubOperationClick(operation, operation.getFirst());
                            // The popup field is read when the item is tapped, so this closes
                            // whichever menu is current at that moment.
                            popup.close(true);
                        }
                    }
                });
            }

            // Same steps as for the first corner, using getSecond(); its tap reports getSecond()
            // as the clicked key.
            if (operation.getSecond() != null && (operation.getSecond().getImageResource() != 0 || !operation.getSecond().getSymbol().isEmpty())) {
                SubActionButton item;
                if (operation.getSecond().getImageResource() != 0) {
                    ImageView contentView = new ImageView(getContext());
                    contentView.setImageDrawable(getResources().getDrawable(operation.getSecond().getImageResource()));
                    item = menuItemBuilder.setContentView(contentView).build();
                    contentView.setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
                    contentView.setPadding(8, 8, 8, 8);
                } else {
                    TextView contentView = new TextView(getContext());
                    contentView.setText(operation.getSecond().getSymbol());
                    if (operation.getForegroundColor() != 0)
                        contentView.setTextColor(operation.getForegroundColor());
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_operation_button_text_size));
                    item = menuItemBuilder.setContentView(contentView).build();
                }
                ViewGroup.LayoutParams params = item.getLayoutParams();
                params.width = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                params.height = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                item.setLayoutParams(params);
                item.getBackground().setColorFilter(operation.getSubOperationColor(), PorterDuff.Mode.SRC_ATOP);
                menuBuilder.addSubActionView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            // Reports the parent step together with the second key, then closes
                            // the current popup.
                            listener.onSubOperationClick(operation, operation.getSecond());
                            popup.close(true);
                        }
                    }
                });
            }

            // Same steps as for the first corner, using getThird(); its tap reports getThird() as
            // the clicked key.
            if (operation.getThird() != null && (operation.getThird().getImageResource() != 0 || !operation.getThird().getSymbol().isEmpty())) {
                SubActionButton item;
                if (operation.getThird().getImageResource() != 0) {
                    ImageView contentView = new ImageView(getContext());
                    contentView.setImageDrawable(getResources().getDrawable(operation.getThird().getImageResource()));
                    item = menuItemBuilder.setContentView(contentView).build();
                    contentView.setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
                    contentView.setPadding(8, 8, 8, 8);
                } else {
                    TextView contentView = new TextView(getContext());
                    contentView.setText(operation.getThird().getSymbol());
                    if (operation.getForegroundColor() != 0)
                        contentView.setTextColor(operation.getForegroundColor());
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_operation_button_text_size));
                    item = menuItemBuilder.setContentView(contentView).build();
                }
                ViewGroup.LayoutParams params = item.getLayoutParams();
                params.width = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                params.height = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                item.setLayoutParams(params);
                item.getBackground().setColorFilter(operation.getSubOperationColor(), PorterDuff.Mode.SRC_ATOP);
                menuBuilder.addSubActionView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            // Reports the parent step together with the third key, then closes the
                            // current popup.
                            listener.onSubOperationClick(operation, operation.getThird());
                            popup.close(true);
                        }
                    }
                });
            }

            // Same steps as for the first corner, using getFourth(); its tap reports getFourth()
            // as the clicked key.
            if (operation.getFourth() != null && (operation.getFourth().getImageResource() != 0 || !operation.getFourth().getSymbol().isEmpty())) {
                SubActionButton item;
                if (operation.getFourth().getImageResource() != 0) {
                    ImageView contentView = new ImageView(getContext());
                    contentView.setImageDrawable(getResources().getDrawable(operation.getFourth().getImageResource()));
                    item = menuItemBuilder.setContentView(contentView).build();
                    contentView.setColorFilter(operation.getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
                    contentView.setPadding(8, 8, 8, 8);
                } else {
                    TextView contentView = new TextView(getContext());
                    contentView.setText(operation.getFourth().getSymbol());
                    if (operation.getForegroundColor() != 0)
                        contentView.setTextColor(operation.getForegroundColor());
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_operation_button_text_size));
                    item = menuItemBuilder.setContentView(contentView).build();
                }
                ViewGroup.LayoutParams params = item.getLayoutParams();
                params.width = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                params.height = (int) getResources().getDimension(R.dimen.sub_operation_button_size);
                item.setLayoutParams(params);
                item.getBackground().setColorFilter(operation.getSubOperationColor(), PorterDuff.Mode.SRC_ATOP);
                menuBuilder.addSubActionView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            // Reports the parent step together with the fourth key, then closes
                            // the current popup.
                            listener.onSubOperationClick(operation, operation.getFourth());
                            popup.close(true);
                        }
                    }
                });
            }
            // The popup is stored in the field so that later taps and long presses can check
            // whether it is open and close it.
            popup = menuBuilder.build();

            // open the sub menu shortly after the long press
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs about 100 ms after the long press on the handler's thread and opens
                    // whatever menu the field holds at that time.
                    popup.open(true);
                }
            }, 100);

            // Sets the shared tap listener on the pressed button again, so a later tap on it goes
            // through the branch that closes an open popup.
            v.setOnClickListener(buttonClickListener);
        }


        // Returns true on every path, including when no menu is built, so the long press is always
        // consumed.
        return true;
    }

    @Override
    public void onResume() {
        // Buttons are bound again on every resume, from the operations list and not the arguments.
        super.onResume();
        // Pairs the button at index i with the step at index i, so row r, column c shows
        // operations.get((r-1)*4 + (c-1)). Fewer than 20 steps makes get fail here.
        for (int i = 0; i < 20; ++i) {
            View button = buttonViews.get(i);
            Step operation = operations.get(i);
            bindButton(button, operation);
        }
        // Lines are coloured after the buttons, reusing the lineColor read in onCreateView.
        applyLineColor();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, taps, long presses and sub-item taps that arrive after
        // detaching skip their callbacks through the null checks.
        listener = null;
    }

    /**
     * Contract the host context must implement, checked in onAttach. A tap reports its step, a
     * long press reports the pressed view and its step, and a sub-item reports the parent step
     * with the chosen corner key.
     */
    public interface OperationListener {
        /**
         * Called on every long press that has a listener, before the popup is closed or built; the
         * view is the pressed grid button.
         */
        void onOperationLongPress(View button, Step operation);
        /**
         * Called only when no popup is open; a tap while one is open only closes it.
         */
        void onOperationClick(Step operation);
        /**
         * The step is the long-pressed parent, and clickedItem is the one of its four corner keys
         * whose menu item was tapped.
         */
        void onSubOperationClick(Step operation, Key clickedItem);
    }
}
