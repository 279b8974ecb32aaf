/*
 * Drives the widget kit through its input methods only, without drawing: text field typing,
 * editing, length limit and character filter; switch toggling; slider click and drag; scroll area
 * clamping and gutter dragging. Key codes are GLFW values and a modifier of 2 is Ctrl.
 */
package fr.syvara.panel.ui.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class UiKitTest {
    @Test
    void textFieldTypingEditingAndLimits() throws Exception {
        List<String> changes = new ArrayList<>();
        // With a limit of 5, typing "abcdefg" keeps "abcde"; onChange records each new text.
        UiTextField field = new UiTextField().maxLength(5).onChange(changes::add);
        assertFalse(field.charTyped('a', 0)); // not focused
        field.setFocused(true);
        for (char c : "abcdefg".toCharArray()) field.charTyped(c, 0);
        assertEquals("abcde", field.text());
        field.keyPressed(263, 0, 0); // left
        field.keyPressed(259, 0, 0); // backspace
        // Left moves the cursor before 'e', so backspace removes 'd'.
        assertEquals("abce", field.text());
        field.keyPressed(65, 0, 2); // ctrl+A
        field.charTyped('z', 0);
        assertEquals("z", field.text());
        assertEquals("z", changes.getLast());
        // Tab is not accepted as text, so the owner can use it to move focus.
        assertFalse(field.charTyped('\t', 0));
        // Ctrl+X cuts the selection with one change; without a client the clipboard is left alone.
        Field client = Minecraft.class.getDeclaredField("instance");
        client.setAccessible(true);
        Object mc = client.get(null);
        // With the client instance cleared the field runs without a client; finally puts it back
        // for the following tests.
        client.set(null, null);
        try {
            field.keyPressed(65, 0, 2);
            field.keyPressed(88, 0, 2);
        } finally {
            client.set(null, mc);
        }
        assertEquals("", field.text());
        // The cut produced exactly one change, to empty, right after "z".
        assertEquals(List.of("z", ""), changes.subList(changes.size() - 2, changes.size()));
        field.keyPressed(65, 0, 2); // ctrl+A on empty text selects nothing
        field.charTyped('a', 0);
        field.charTyped('b', 0);
        assertEquals("ab", field.text());

        // "a-1b" becomes "A1B": every character is consumed, the hyphen is dropped and letters are
        // upper-cased.
        UiTextField code = new UiTextField().alnumUpper();
        code.setFocused(true);
        for (char c : "a-1b".toCharArray()) assertTrue(code.charTyped(c, 0));
        assertEquals("A1B", code.text());
    }

    @Test
    void switchTogglesUnlessDisabled() {
        List<Boolean> seen = new ArrayList<>();
        UiSwitch sw = new UiSwitch(false, seen::add);
        sw.bounds(0, 0, 20, 11);
        assertTrue(sw.mouseClicked(5, 5, 0));
        assertFalse(sw.mouseClicked(50, 5, 0));
        assertFalse(sw.mouseClicked(5, 5, 1));
        sw.setFocused(true);
        sw.keyPressed(32, 0, 0);
        // Left click inside toggles on, a click outside or with the right button does nothing, and
        // Space while focused toggles back off.
        assertEquals(List.of(true, false), seen);
        sw.setDisabled(true);
        // A disabled switch still consumes the click but stays off.
        assertTrue(sw.mouseClicked(5, 5, 0));
        assertFalse(sw.isOn());
    }

    @Test
    void sliderClickAndDrag() {
        List<Integer> seen = new ArrayList<>();
        UiSlider slider = new UiSlider(0, 10, 0, seen::add);
        slider.bounds(100, 0, 100, 11);
        assertFalse(slider.mouseDragged(150, 5, 0)); // no drag without a press
        // x=134 is 34 of the 100 wide track, which gives 3 in the 0 to 10 range.
        assertTrue(slider.mouseClicked(134, 5, 0));
        assertTrue(slider.mouseDragged(400, 5, 0)); // clamped to the end
        // The drag then clamps to 10, and setValue during the drag adds nothing to what onChange
        // saw.
        slider.setValue(2); // ignored while dragging
        assertTrue(slider.mouseReleased(400, 5, 0));
        assertEquals(List.of(3, 10), seen);
    }

    @Test
    void scrollAreaStaysInRange() {
        UiScrollArea area = new UiScrollArea();
        area.bounds(0, 0, 100, 100);
        area.setContentHeight(50);
        assertFalse(area.mouseScrolled(10, 10, -1)); // content fits
        area.setContentHeight(300);
        // Content 300 in a 100 tall area allows at most 200, so a large negative step clamps
        // there; one positive step then gives 186, a 14 pixel step.
        assertTrue(area.mouseScrolled(10, 10, -100));
        assertEquals(200, area.scroll);
        assertFalse(area.mouseScrolled(500, 10, 1)); // outside
        area.mouseScrolled(10, 10, 1);
        assertEquals(186, area.scroll);
        area.setContentHeight(150);
        // Shrinking the content to 150 pulls the scroll back to the new maximum of 50.
        assertEquals(50, area.scroll);
        // A click in the gutter's track jumps there and drags.
        assertTrue(area.mouseClicked(97, 99, 0));
        assertTrue(area.isDragging());
        assertEquals(50, area.scroll);
        // Dragging to the top of the track brings the scroll to 0.
        assertTrue(area.mouseDragged(97, 0, 0));
        assertEquals(0, area.scroll);
    }
}
