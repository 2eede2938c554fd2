/*
 * Opens High scores from main-menu row 2 and checks that all four pages list their scores in
 * descending order. It then checks that 6 and 4 turn the pages with wraparound, that holding 8
 * scrolls down and 2 scrolls back, and that leaving returns to row 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoresTest
{
    @Test
    public void fourDescendingPagesTurnLeftAndRightAndScroll() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        Host.row(2);
        Host.go(Host.LEFT_SOFT, PlayMenu.stateChallenge);
        assertEquals(0, PlayMenu.selectedIndex);
        for (int page = 0; page < 4; page++)
            for (int i = 1; i < PlayMenu.scoreCount; i++)
                assertTrue(Integer.parseInt(PlayMenu.scoreValues[page][i - 1]) >= Integer.parseInt(PlayMenu.scoreValues[page][i]));
        Host.press(Canvas.KEY_NUM6);
        assertEquals(1, PlayMenu.selectedIndex);
        Host.press(Canvas.KEY_NUM4);
        // Two left turns from page 1 pass page 0 and wrap round to page 3.
        Host.press(Canvas.KEY_NUM4);
        assertEquals(3, PlayMenu.selectedIndex);
        // Ten frames of 8 scroll the list past its top; one press of 2 must lower the offset
        // again.
        Host.hold(Canvas.KEY_NUM8, 10);
        int bottom = PlayMenu.scrollOffset;
        assertTrue(bottom > 0);
        Host.press(Canvas.KEY_NUM2);
        assertTrue(PlayMenu.scrollOffset < bottom);
        Host.go(Host.RIGHT_SOFT, PlayMenu.stateLevelSelect);
        assertEquals(2, PlayMenu.selectedIndex);
    }
}
