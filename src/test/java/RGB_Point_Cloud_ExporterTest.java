/*
 * Runs the point-cloud exporter end to end on a small RGB stack and compares each file it writes
 * with expected lines. stack() builds the image. export() makes that image current, sets the
 * options and calls the plug-in. read() loads a written file, and off() builds the expected COFF
 * contents. Options stay attached to the thread, so export() clears them after every run.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// Runs the plug-in as ImageJ does, its dialogs answered by macro options; needs a display (Xvfb).
public class RGB_Point_Cloud_ExporterTest {

    /**
     * Each expected point line is X Y Z R G B alpha. Y counts from the bottom, so row 0 of the
     * 3-row image gives 2.0 and row 1 gives 1.0. Z is the zero-based slice index.
     */
    static final String RED = "0.0 2.0 0.0 200 10 10 255", GREEN = "1.0 1.0 1.0 0 180 0 255",
            BLUE = "2.0 2.0 2.0 0 0 120 255", RED2 = "3.0 1.0 2.0 250 0 0 255";

    /**
     * Each test gets a fresh folder, so a file left by one test cannot satisfy another test's
     * assertions.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A 4x3 stack of 3 slices: red, green and blue pixels, and a dark one under the lower threshold
    static ImagePlus stack() {
        ImageStack stack = new ImageStack(4, 3);
        for (int s = 0; s < 3; s++) {
            stack.addSlice(new ColorProcessor(4, 3));
        }
        stack.getProcessor(1).putPixel(0, 0, new int[]{200, 10, 10});
        // A red value of 30 stays under the default lower threshold, so no expected list contains
        // this pixel.
        stack.getProcessor(1).putPixel(3, 2, new int[]{30, 0, 0});
        stack.getProcessor(2).putPixel(1, 1, new int[]{0, 180, 0});
        stack.getProcessor(3).putPixel(2, 0, new int[]{0, 0, 120});
        stack.getProcessor(3).putPixel(3, 1, new int[]{250, 0, 0});
        return new ImagePlus("cloud", stack);
    }

    void export(ImagePlus imp, String name, String options) {
        // ImageJ hands macro options only to threads whose name starts with Run$_, so without this
        // name the dialogs would get no answers.
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions(Thread.currentThread(), options + " save=" + folder.getRoot() + "/" + name);
        WindowManager.setTempCurrentImage(imp);
        new RGB_Point_Cloud_Exporter().run("");
        // Clearing the options keeps a later export on the same thread from reusing them.
        Macro.setOptions(Thread.currentThread(), null);
    }

    List<String> read(String name) throws Exception {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath());
    }

    static List<String> off(String... points) {
        String[] lines = new String[points.length + 2];
        lines[0] = "COFF";
        lines[1] = points.length + " 0 0";
        System.arraycopy(points, 0, lines, 2, points.length);
        return Arrays.asList(lines);
    }

    @Test
    public void exportsStackAsOff() throws Exception {
        export(stack(), "c.off", "file=off");
        assertEquals(off(RED, GREEN, BLUE, RED2), read("c.off"));
    }

    @Test
    public void exportsStackAsTxtWithHeader() throws Exception {
        export(stack(), "c.txt", "file=txt header=[X Y Z]");
        assertEquals(Arrays.asList("X Y Z", RED.replace(' ', '\t'), GREEN.replace(' ', '\t'),
                BLUE.replace(' ', '\t'), RED2.replace(' ', '\t')), read("c.txt"));
    }

    @Test
    public void splitsColourChannels() throws Exception {
        export(stack(), "c.off", "file=off split");
        assertEquals(off(RED, RED2), read("Rc.off"));
        assertEquals(off(GREEN), read("Gc.off"));
        assertEquals(off(BLUE), read("Bc.off"));
    }

    @Test
    public void splitsZStacksAndBoth() throws Exception {
        // split_0 is the second split checkbox. It writes one file per slice, named S plus the
        // zero-based slice index in front of the save name.
        export(stack(), "c.off", "file=off split_0");
        assertEquals(off(RED), read("S0c.off"));
        assertEquals(off(GREEN), read("S1c.off"));
        assertEquals(off(BLUE, RED2), read("S2c.off"));
        export(stack(), "c.off", "file=off split split_0");
        assertEquals(off(RED2), read("S2Rc.off"));
        assertEquals(off(BLUE), read("S2Bc.off"));
        // A channel with no points in a slice writes no file.
        assertFalse(new File(folder.getRoot(), "S2Gc.off").exists());
    }

    @Test
    public void scansSelectionOrGivenArea() throws Exception {
        ImagePlus imp = stack();
        // The 2x2 selection at (1,0) holds only the green pixel at (1,1) and the blue pixel at
        // (2,0).
        imp.setRoi(new Roi(1, 0, 2, 2));
        export(imp, "c.off", "file=off");
        assertEquals(off(GREEN, BLUE), read("c.off"));
        // The typed area from 3 to 4 and from 1 to 2 keeps only RED2. The dark pixel at (3,2) is
        // dropped by the threshold.
        export(stack(), "c.off", "file=off starting=3 starting_0=1 ending=4 ending_0=2");
        assertEquals(off(RED2), read("c.off"));
        // The file is deleted first, so its absence afterwards shows that the out-of-range
        // ending=5 run wrote nothing.
        new File(folder.getRoot(), "c.off").delete();
        export(stack(), "c.off", "file=off ending=5");
        assertFalse(new File(folder.getRoot(), "c.off").exists());
    }

    @Test
    public void takesSliceRangeAndStep() throws Exception {
        // Step 2 would visit slices 1 and 3, but end=2 stops after slice 1, which leaves only RED.
        export(stack(), "s.off", "file=off end=2 step=2");
        assertEquals(off(RED), read("s.off"));
        export(stack(), "l.off", "file=off start=3");
        assertEquals(off(BLUE, RED2), read("l.off"));
        export(stack(), "e.off", "file=off end=4");
        // Both runs give ranges outside the 3 slices and use one file name, so the final absence
        // check covers both runs.
        export(stack(), "e.off", "file=off start=0");
        assertFalse(new File(folder.getRoot(), "e.off").exists());
    }

    @Test
    public void thresholdsKeepOrDropChannels() throws Exception {
        // A lower bound of 220 drops RED, whose red is 200, and keeps RED2, whose red is 250. An
        // upper bound of 170 drops GREEN's 180. BLUE passes on its blue value.
        export(stack(), "c.off", "file=off lower=220 upper_0=170");
        assertEquals(off(BLUE, RED2), read("c.off"));
    }

    @Test
    public void appendsOneBlockAfterLastSlice() throws Exception {
        Files.write(new File(folder.getRoot(), "c.off").toPath(), Arrays.asList("old"));
        // The old line survives, and all four points follow as one COFF block rather than one
        // block per slice.
        export(stack(), "c.off", "file=off append");
        List<String> expected = new ArrayList<String>(Arrays.asList("old"));
        expected.addAll(off(RED, GREEN, BLUE, RED2));
        assertEquals(expected, read("c.off"));
    }

    @Test
    public void exportsSingleImageAsTxt() throws Exception {
        // A single image has only one slice, so Z is 0.0. Even with no file= option, the output is
        // tab-separated text with the header.
        export(new ImagePlus("one", stack().getStack().getProcessor(3)), "c.txt", "header=[X Y Z]");
        assertEquals(Arrays.asList("X Y Z", "2.0\t2.0\t0.0\t0\t0\t120\t255",
                "3.0\t1.0\t0.0\t250\t0\t0\t255"), read("c.txt"));
    }
}
