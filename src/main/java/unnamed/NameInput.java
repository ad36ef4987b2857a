/*
 * Puts an editable text row in a FormScreen. It shows a caption above a bar holding the current
 * text. Fire or a tap swaps the phone display to a system TextBox, remembering the previous
 * screen. commandAction takes the result, commits it only for the OK command, and restores the
 * remembered screen. text and the shown label are kept equal through setText.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

/**
 * A text field of a form. Fire or a tap opens the phone's text editor;
 * mode 3 takes digits only. A confirmed edit sends the action (none if -1).
 */
public final class NameInput extends FormItem implements CommandListener {

    /**
     * Public and changed only through setText in this class, which also updates the shown label.
     */
    public StringBuffer text = new StringBuffer();

    private int promptId = -1;
    private int action = -1;
    private int widthPercent = 100;
    /**
     * Also the TextBox maximum size. The platform TextBox rejects a size of zero or less, so this
     * must be positive.
     */
    private int maxLength = 0;
    private byte mode = 0;
    private Label shown = null;
    private javax.microedition.lcdui.TextBox editor = null;
    private Displayable previous = null;
    private Command okCommand = null;

    private NameInput(FormScreen screen, int captionId, int promptId, int action, int widthPercent, int maxLength, byte mode) {
        super(screen, new Label(captionId, screen.font));
        this.promptId = promptId;
        this.action = action;
        this.widthPercent = widthPercent;
        this.maxLength = maxLength;
        this.mode = mode;
        shown = new Label("", screen.font);
    }

    public static NameInput create(FormScreen screen, int captionId, int promptId, int action, int widthPercent, int maxLength, byte mode) {
        NameInput input = new NameInput(screen, captionId, promptId, action, widthPercent, maxLength, mode);
        screen.add(input);
        return input;
    }

    /**
     * Keeps the buffer and the shown label in step and marks the row for repaint.
     */
    public final void setText(String value) {
        text.setLength(0);
        text.append(value);
        shown.setText(value);
        dirty = true;
    }

    private void edit() {
        Display display = Display.getDisplay((MIDlet) Midlet.midlet);
        // Saved so commandAction can return to the exact screen that was showing.
        previous = display.getCurrent();
        String value = text.toString();
        // The platform TextBox rejects initial text longer than its maximum size, so longer text
        // is trimmed first.
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        editor = new javax.microedition.lcdui.TextBox(new Label(promptId, screen.font).toString(), value, maxLength, mode == 3 ? TextField.NUMERIC : TextField.ANY);
        // Kept in a field so commandAction can tell OK from Back by identity.
        okCommand = new Command(new Label(Hint.okText, screen.font).toString(), Command.OK, 1);
        editor.addCommand(okCommand);
        editor.addCommand(new Command(new Label(Hint.back, screen.font).toString(), Command.BACK, 1));
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only OK commits and dispatches. Back leaves the text as it was, but both paths close the
        // editor.
        if (command == okCommand) {
            setText(editor.getString());
            if (action >= 0) {
                screen.dispatch(this, action);
            }
        }
        editor = null;
        // Drops the pending input so the key that closed the editor is not also handled by the
        // form.
        InputState.consume();
        Display.getDisplay((MIDlet) Midlet.midlet).setCurrent(previous);
    }

    int getWidth() {
        // A share of the form width. At 200 pixels and 75 percent, the row is 150 wide.
        return width * widthPercent / 100;
    }

    void init() {
        // Wraps the caption to the row width before layout uses its height.
        caption.setWidth(getWidth());
    }

    int getHeight() {
        // A caption line above a row as tall as the larger of the bar and a text line.
        return caption.height() + Math.max(Layout.barHeight(screen.spriteType), screen.font.getHeight());
    }

    void paint(Graphics g, int originX, int originY) {
        caption.draw(g, originX + x, originY + y, 0);
        int capWidth = Network.sprites[screen.spriteType].frameWidth(15);
        int inner = getWidth() - (capWidth << 1);
        int left = originX + x + capWidth;
        int rowHeight = getHeight() - caption.height();
        // The vertical centre of the row below the caption, shared by the bar and the text.
        int centerY = originY + y + caption.height() + (rowHeight >> 1);
        Layout.paintBar(g, screen.spriteType, left, inner, centerY, screen.focused == this);
        shown.draw(g, left + (inner - shown.width(0) >> 1), centerY - (shown.height() >> 1), 1);
    }

    boolean isEnabled() {
        return true;
    }

    void onActivate() {
        if (InputState.fire) {
            InputState.consume();
            edit();
        }
    }

    void handleTouch(int px, int py) {
        if (InputState.touchMode == 2) {
            InputState.touchMode = 0;
            edit();
        }
    }
}
