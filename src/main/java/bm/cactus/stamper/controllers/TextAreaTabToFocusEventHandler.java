package bm.cactus.stamper.controllers;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * A key-pressed filter for text areas: Tab moves the focus to the next control and Shift+Tab to
 * the one before, instead of typing a tab.
 */
public class TextAreaTabToFocusEventHandler implements EventHandler<KeyEvent> {

    @Override
    public void handle(KeyEvent event) {
        // A text area types a plain Tab but moves the focus on Ctrl+Tab, so the Tab is sent again
        // with Ctrl down.
        if (event.getCode() == KeyCode.TAB && !event.isControlDown()) {
            event.consume();
            ((Node) event.getSource()).fireEvent(new KeyEvent(event.getSource(), event.getTarget(),
                    event.getEventType(), event.getCharacter(), event.getText(), event.getCode(),
                    event.isShiftDown(), true, event.isAltDown(), event.isMetaDown()));
        }
    }
}
