/*
 * Checks two option classes against their preferences. The recent-files list must keep the newest
 * first, drop duplicates and stay within MAX_SIZE. The code-format styling_css flag must decide
 * whether DOMUtilities.updateProperty writes fill into the style declaration or as a presentation
 * attribute. The flag is removed at the end so later tests see its default.
 */
package renmevan.sketsa.options;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGStylable;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.util.DOMUtilities;

import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.*;

public class OptionsTest {

    @Before
    public void setUp() {
        renmevan.sketsa.SketsaTestSupport.setUp();
    }

    @Test
    public void recentFilesMostRecentFirstNoDuplicatesBounded() throws Exception {
        MRUFilesOptions mru = MRUFilesOptions.getInstance();
        // Cleared first so the list holds only what this test adds.
        mru.getPreferences().clear();
        mru.addFile("a");
        mru.addFile("b");
        // Order after a, b is [b, a]; adding a again moves it to the front instead of adding a
        // second copy, giving [a, b].
        mru.addFile("a");
        assertEquals(Arrays.asList("a", "b"), mru.getFiles());
        // Twelve more names go past the cap. Counting back from the newest, f11 at index 0, index
        // 9 is f2, and the oldest entries fall off the end.
        for (int i = 0; i < 12; i++) {
            mru.addFile("f" + i);
        }
        List<String> files = mru.getFiles();
        assertEquals(MRUFilesOptions.MAX_SIZE, files.size());
        assertEquals("f11", files.get(0));
        assertEquals("f2", files.get(9));
    }

    private static void update(final Element c, final boolean css, final String value) throws Exception {
        // The flag is written before the update so updateProperty runs in the chosen mode.
        CodeFormatOptions.getInstance().getPreferences().putBoolean("styling_css", css);
        edt(new Callable<Object>() {
            public Object call() {
                // The update runs on the event thread because the element belongs to the live
                // canvas document.
                DOMUtilities.updateProperty((SVGStylable) c, null, "fill", value);
                return null;
            }
        });
    }

    @Test
    public void updatePropertyPerStylingMode() throws Exception {
        SVGEditorCookie ed = open(write(new File("target/OptionsTest"), "s.svg", SIMPLE_SVG));
        Element c = ed.getVectorCanvas().getSVGDocument().getElementById("c");
        // The finally block removes the flag even when an assertion fails, so the mode cannot leak
        // into other tests.
        try {
            update(c, true, "green");
            assertFalse(c.hasAttribute("fill"));
            // In CSS mode the value goes into the style declaration and no fill attribute is made.
            // In attribute mode fill is set as an attribute and the style attribute no longer
            // exists.
            assertEquals("green", ((SVGStylable) c).getStyle().getPropertyValue("fill"));
            update(c, false, "yellow");
            assertEquals("yellow", c.getAttribute("fill"));
            assertFalse(c.hasAttribute("style"));
        } finally {
            CodeFormatOptions.getInstance().getPreferences().remove("styling_css");
        }
    }
}
