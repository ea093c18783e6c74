/*
 * Moves a focus index through a flat list of cards placed by section, row and column, and decides
 * for each D-pad or OK key whether to move, activate or do nothing. Callers must add cards in
 * reading order, because the row search walks the list by index. moveFocus both requests Android
 * focus on the card view and tells the visual listener which key caused the move. clear resets the
 * list and the index together, so rebuilt cards have no focus until requestInitialFocus or
 * restoreFocus is called.
 */
package com.peldero.gxmtv.util;

import android.view.KeyEvent;
import android.view.View;

import com.peldero.gxmtv.model.HomeCardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * D-pad focus over the home cards. Cards are registered in order with their section, row and
 * column; the navigator keeps the focused index itself, so focus does not depend on touch mode.
 */
public class HomeCardFocusNavigator {

    public interface OnCardActivateListener {
        void onCardActivate(HomeCardItem card);
    }

    public interface OnFocusVisualListener {
        void onFocusVisualChanged(View container, int keyCode);
    }

    /**
     * A card's view and data together with its grid position; every lookup works from section, row
     * and column.
     */
    private static final class Entry {
        final View view;
        final HomeCardItem card;
        final int section;
        final int row;
        final int column;

        Entry(View view, HomeCardItem card, int section, int row, int column) {
            this.view = view;
            this.card = card;
            this.section = section;
            this.row = row;
            this.column = column;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * -1 means no card has focus; hasFocusOnCard also treats an index past the end of the list as
     * no focus.
     */
    private int focusedIndex = -1;
    private OnCardActivateListener activateListener;
    private OnFocusVisualListener focusVisualListener;

    public void setOnCardActivateListener(OnCardActivateListener listener) {
        activateListener = listener;
    }

    public void setOnFocusVisualListener(OnFocusVisualListener listener) {
        focusVisualListener = listener;
    }

    public void addCard(View view, HomeCardItem card, int section, int row, int column) {
        entries.add(new Entry(view, card, section, row, column));
    }

    public void clear() {
        entries.clear();
        focusedIndex = -1;
    }

    public int getCardCount() {
        return entries.size();
    }

    public int getFocusedIndex() {
        return focusedIndex;
    }

    public boolean hasFocusOnCard() {
        return focusedIndex >= 0 && focusedIndex < entries.size();
    }

    public View getFocusedCardView() {
        return hasFocusOnCard() ? entries.get(focusedIndex).view : null;
    }

    public boolean isFocusedOnFirstBusinessRow() {
        if (!hasFocusOnCard()) {
            return false;
        }
        Entry entry = entries.get(focusedIndex);
        // Section 0, row 0 is the first row of the first section as the cards were registered.
        return entry.section == 0 && entry.row == 0;
    }

    public void requestInitialFocus() {
        if (!entries.isEmpty()) {
            // KEYCODE_UNKNOWN tells the visual listener that the move came from code rather than
            // from a key.
            moveFocus(0, KeyEvent.KEYCODE_UNKNOWN);
        }
    }

    public void restoreFocus(int index) {
        // An index outside the current list, such as one saved before the list shrank, is ignored
        // and the focus stays unchanged.
        if (index >= 0 && index < entries.size()) {
            moveFocus(index, KeyEvent.KEYCODE_UNKNOWN);
        }
    }

    /**
     * Handles the D-pad and OK keys while cards exist: down events move or activate, and the
     * matching up events are consumed too, so the framework neither moves focus nor clicks a
     * second time. A key with no card in its direction keeps the focus where it is.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        boolean dpad = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Other keys, and any key when there are no cards, return false so the framework handles
        // them in its normal way.
        if ((!ok && !dpad) || entries.isEmpty()) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (!hasFocusOnCard()) {
            // With no card focused, the first handled key press only focuses card 0; it neither
            // moves nor activates.
            requestInitialFocus();
            return true;
        }
        if (ok) {
            if (activateListener != null) {
                // OK passes the card data, not its view, to the listener; without a listener the
                // key is still consumed.
                activateListener.onCardActivate(entries.get(focusedIndex).card);
            }
            return true;
        }
        int target = findTarget(entries.get(focusedIndex), keyCode);
        // Returning true even when there is no target stops the framework from moving focus off
        // the cards.
        if (target >= 0) {
            moveFocus(target, keyCode);
        }
        return true;
    }

    private int findTarget(Entry from, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right look only within the same section and row, so focus stops at the
                // end of a row instead of wrapping.
                return indexOf(from.section, from.row, from.column - 1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return indexOf(from.section, from.row, from.column + 1);
            case KeyEvent.KEYCODE_DPAD_UP:
                return findInAdjacentRow(from, -1);
            default:
                // Only DPAD_DOWN reaches the default branch, because handleKeyEvent filters out
                // all other keys first.
                return findInAdjacentRow(from, 1);
        }
    }

    /**
     * The next row up or down, crossing into the neighbouring section at its edge; the card in the
     * same column, or the row's last card when that row is shorter.
     */
    private int findInAdjacentRow(Entry from, int step) {
        // The first loop walks from the focused index in the direction of step until it reaches
        // the first card of a different row, which is why cards must be registered in reading
        // order.
        int start = step > 0 ? focusedIndex + 1 : focusedIndex - 1;
        int targetSection = -1;
        int targetRow = -1;
        for (int i = start; i >= 0 && i < entries.size(); i += step) {
            Entry entry = entries.get(i);
            if (entry.section != from.section || entry.row != from.row) {
                targetSection = entry.section;
                targetRow = entry.row;
                break;
            }
        }
        if (targetSection < 0) {
            // No different row in that direction, as when pressing up on the top row, means there
            // is no target.
            return -1;
        }
        // The second loop keeps the last card at or to the left of the starting column, or else
        // the row's first card. For example, moving from column 3 into a row with columns 0 and 1
        // ends on column 1, and moving from column 1 into a row with columns 0 to 4 also ends on
        // column 1.
        int best = -1;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.section == targetSection && entry.row == targetRow
                    && (best < 0 || entry.column <= from.column)) {
                best = i;
            }
        }
        return best;
    }

    private int indexOf(int section, int row, int column) {
        // Linear scan; if two cards share a position, the first match wins.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.section == section && entry.row == row && entry.column == column) {
                return i;
            }
        }
        return -1;
    }

    private void moveFocus(int index, int keyCode) {
        focusedIndex = index;
        View view = entries.get(index).view;
        // Focus is set on the view as well as in the index, so Android's focus state follows the
        // navigator's.
        view.requestFocus();
        if (focusVisualListener != null) {
            // keyCode is the key that caused the move, or KEYCODE_UNKNOWN for initial and restored
            // focus.
            focusVisualListener.onFocusVisualChanged(view, keyCode);
        }
    }
}
