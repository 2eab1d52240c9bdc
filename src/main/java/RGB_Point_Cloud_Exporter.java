/*
 * Exports the pixels of an RGB image or stack as a coloured point cloud, either as tab-separated
 * text or as COFF vertex files. run reads the image and its selection bounds, then GenerateDialog
 * stores the slice range, step, per-channel thresholds, scan area and output options in fields.
 * run then walks the chosen slices, calling getPoints to sort each slice's pixels by dominant
 * channel into point lists and WritePoints to save them. getPoints and WritePoints rely on the
 * bounds, thresholds and height set beforehand, so the dialog must be answered first. The split
 * options decide whether lists are reset and written per slice, per colour, or once at the end.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import pointcloud.Point;
import pointcloud.PointArray;

public class RGB_Point_Cloud_Exporter implements PlugIn {

    /**
     * isSurface and append are static, so their checkbox values persist between runs in one
     * session and become the next dialog's defaults.
     */
    static boolean singleFile, isSurface, append;
    static ImageProcessor ip, ip_old, ip_next;
    static ImagePlus imp;
    static Roi existingRoi;
    /**
     * Index 0 is txt and index 1 is off; run and WritePoints branch on this index.
     */
    static String FileType[] = {"txt", "off"};
    private String header = "";
    private double stepScale;
    /**
     * These are inclusive bounds, tested only against a pixel's dominant channel; the defaults
     * keep values from 50 to 255.
     */
    private double threshRedL = 50, threshRedU = 255, threshGreenL = 50,
            threshGreenU = 255, threshBlueL = 50, threshBlueU = 255;
    private boolean splitRGB, splitStack;
    /**
     * XStart and YStart are inclusive while XEnd and YEnd are exclusive; StartSlice and EndSlice
     * are one-based.
     */
    private int width, height, StartSlice, EndSlice, stepSize, XStart, YStart, XEnd, YEnd;
    /**
     * points gathers every kept pixel, and the colour lists gather those whose dominant channel is
     * red, green or blue; getPoints adds to both kinds at once, so run decides which lists to
     * reset and write.
     */
    private PointArray points = new PointArray(), rPoints = new PointArray(),
            gPoints = new PointArray(), bPoints = new PointArray();

    @Override
    public void run(String arg) {
        imp = IJ.getImage();
        ip = imp.getProcessor();
        width = imp.getWidth();
        height = imp.getHeight();
        existingRoi = imp.getRoi();
        //Defines start and ending points of user specified area of interest
        if (existingRoi != null) {
            // For a selection at x 10 with width 20, XStart is 10 and XEnd is 30, so columns 10 to
            // 29 are scanned; a non-rectangular selection contributes its whole bounding
            // rectangle.
            Rectangle roi = existingRoi.getBounds();
            XStart = (int) roi.getX();
            XEnd = XStart + (int) roi.getWidth();
            YStart = (int) roi.getY();
            YEnd = YStart + (int) roi.getHeight();
        } else {
            // Without a selection the whole image is scanned, and for stacks these values become
            // the dialog's defaults.
            YStart = 0;
            XStart = 0;
            XEnd = width;
            YEnd = height;
        }
        int slices = imp.getStackSize();
        // -1 means the dialog was cancelled or a value was out of range.
        int ChoiceIndex = GenerateDialog(slices);
        if (ChoiceIndex == -1) {
            return;
        }
        IJ.showStatus("Saving Point Cloud Data...");
        // ChoiceIndex 0 gives .txt and 1 gives .off.
        String ext = "." + FileType[ChoiceIndex];
        SaveDialog sd = new SaveDialog("Save Coordinates as Text...", imp.getTitle(), ext);
        // getFileName returns null when the save dialog is cancelled.
        String name = sd.getFileName();
        if (name == null) {
            return;
        }
        String directory = sd.getDirectory();
        PrintWriter pw = null;
        ImageStack stack = imp.getStack();
        // k is the zero-based slice index; every stepSize-th slice from StartSlice to EndSlice
        // (one-based) is processed
        for (int k = StartSlice - 1; k < EndSlice; k += stepSize) {
            //split RGB & split stack
            if (splitRGB && splitStack) {
                // Fresh colour lists for each slice keep each file to that slice alone; names use
                // the zero-based k, so the first slice of a stack gives S0R followed by the chosen
                // name.
                rPoints = new PointArray();
                gPoints = new PointArray();
                bPoints = new PointArray();
                getPoints(stack, k);
                WritePoints(rPoints.toArray(), pw, directory + "S" + k + "R" + name, ChoiceIndex);
                WritePoints(gPoints.toArray(), pw, directory + "S" + k + "G" + name, ChoiceIndex);
                WritePoints(bPoints.toArray(), pw, directory + "S" + k + "B" + name, ChoiceIndex);
            } //split RGB & ! split stack
            else if (splitRGB && !splitStack) {
                getPoints(stack, k);
                // All slices go into one file a colour, written once after the last slice taken.
                if (k + stepSize >= EndSlice) {
                    WritePoints(rPoints.toArray(), pw, directory + "R" + name, ChoiceIndex);
                    WritePoints(gPoints.toArray(), pw, directory + "G" + name, ChoiceIndex);
                    WritePoints(bPoints.toArray(), pw, directory + "B" + name, ChoiceIndex);
                }
            } //! split RGB & split stack
            else if (!splitRGB && splitStack) {
                // Reset per slice for the same reason as the colour lists above.
                points = new PointArray();
                getPoints(stack, k);
                WritePoints(points.toArray(), pw, directory + "S" + k + name, ChoiceIndex);
            } //! split RGB & ! split stack
            else if (!splitRGB && !splitStack) {
                getPoints(stack, k);
                // With EndSlice 10 and step 3 from slice 1, k runs 0, 3, 6, 9, and the write
                // happens at k 9 because 12 >= 10.
                if (k + stepSize >= EndSlice) {
                    WritePoints(points.toArray(), pw, directory + name, ChoiceIndex);
                }
            }
        }
        // Lets ImageJ reclaim the memory held by the possibly large point lists.
        IJ.freeMemory();
    }

    // This method sorts the RGB pixels in a pre-existing image stack
    private void getPoints(ImageStack stack, int k) {
        if (k + 1 > StartSlice) {
            ip_old = stack.getProcessor(k);
        }
        if (k + 1 < EndSlice) {
            ip_next = stack.getProcessor(k + 2);
        }
        // ImageStack slices are one-based, so the zero-based k maps to slice k+1.
        ip = stack.getProcessor(k + 1); 	
        // This also moves the displayed image to the slice being scanned.
        imp.setSlice(k + 1);
        for (int j = YStart; j < YEnd; j++) {
            for (int i = XStart; i < XEnd; i++) {
                    // getPixel fills this array with the pixel's red, green and blue values.
                    int[] rgb = new int[3];
                    ip.getPixel(i,j,rgb);
                    //checks to see which color has the larger value then determines whether it falls between the user specified threshold
                    //providing control over which colors should be present and intensity of each color
                    if (rgb[0] > rgb[1]) {
                        if (rgb[0] > rgb[2]) {
                            // A pixel whose dominant channel lies outside its thresholds is
                            // dropped rather than tried against another colour; (40,30,10) is
                            // red-dominant but below the default 50, so it yields no point.
                            if (rgb[0] >= threshRedL) {
                                if (rgb[0] <= threshRedU) {
                                    // x and y are the image column and row and z is the zero-based
                                    // slice index; the same Point object is shared by its colour
                                    // list and points.
                                    Point newPoint = new Point(i, j, k, rgb[0], rgb[1], rgb[2]);
                                    rPoints.add(newPoint);
                                    points.add(newPoint);
                                }
                            }
                        } else if (rgb[2] >= threshBlueL) {
                            if (rgb[2] <= threshBlueU) {
                                Point newPoint = new Point(i, j, k, rgb[0], rgb[1], rgb[2]);
                                bPoints.add(newPoint);
                                points.add(newPoint);
                            }
                        }
                    } else if (rgb[1] > rgb[2]) {
                        if (rgb[1] >= threshGreenL) {
                            if (rgb[1] <= threshGreenU) {
                                Point newPoint = new Point(i, j, k, rgb[0], rgb[1], rgb[2]);
                                gPoints.add(newPoint);
                                points.add(newPoint);
                            }
                        }
                    } else if (rgb[2] >= threshBlueL) {
                        if (rgb[2] <= threshBlueU) {
                            Point newPoint = new Point(i, j, k, rgb[0], rgb[1], rgb[2]);
                            bPoints.add(newPoint);
                            points.add(newPoint);
                        }
                    }
            }
        }
    }

    //This method writes the points from getPoints to a file
    private void WritePoints(Point[] aPoints, PrintWriter pw, String path, int ChoiceIndex) {
        // An empty list writes nothing, so no file is created for a colour or slice without
        // points.
        if (aPoints.length == 0) {
            return;
        }
        try {
            // When append is chosen, existing content is kept; otherwise the file is overwritten.
            // A failure to open is logged and that list is skipped.
            FileOutputStream fos = new FileOutputStream(path, append);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            pw = new PrintWriter(bos);
        } catch (IOException e) {
            IJ.log("" + e);
            return;
        }
        // An off file starts with "COFF" and the vertex, face and edge counts, a txt file with the
        // header.
        if (ChoiceIndex == 1) {
            pw.println("COFF");
            pw.println(aPoints.length + " 0 0");
        } else {
            pw.println(header);
        }
        for (int i = 0; i < aPoints.length; i++) {
            
            // The coordinates are held as doubles, so they print with a decimal point, as in 12.0.
            double z = aPoints[i].z();
            double x = aPoints[i].x();
            double y = aPoints[i].y();
            int r = aPoints[i].r();
            int g = aPoints[i].g();
            int b = aPoints[i].b();
            if (ChoiceIndex == 1) {
                // The row is flipped so the top of the image gets the highest y: with height 100,
                // row 0 is written as 99.0 and row 99 as 0.0. The trailing 255 is a fully opaque
                // alpha for the COFF colour.
                pw.println(x + " " + (height-1-y) + " " + z + " " + r + " " + g + " " + b + " " + 255);
            } else {
                pw.println(x + "\t" + (height-1-y) + "\t" + z + "\t" + r + "\t" + g + "\t" + b + "\t" + 255);
            }
        }
        // Closing flushes the buffer and releases the file, so each call writes and closes exactly
        // one file.
        pw.close();
    }

    //This method generates the Dialog window for the plugin and captures user input
    private int GenerateDialog(int slices) {
        // Stays 0, meaning txt, for a single image.
        int ChoiceIndex = 0;
        String msg = "This plugin writes to a text file the XYZ coordinates\nof surface points determined by threshold color values.\nIt scans from left to right beginning and ending at\nspecified points.\nThe plugin is designed to work with greyscale images\n \n"
                + "    Width: " + width + "\n"
                + "    Height: " + height + "\n"
                + (slices > 1 ? "    Depth: " + slices + "\n" : "");

        GenericDialog gd = new GenericDialog("Save Point Cloud");
        gd.addMessage(msg);
        // Fields are read back below in the order they are added, so adding or moving a field
        // means moving its matching getNextNumber or getNextBoolean call too.
        if (slices > 1) {
            gd.addNumericField("Start Slice:", 1, 0);
            gd.addNumericField("End Slice:", slices, 0);
            gd.addNumericField("Step Size:", 1, 0);
            gd.addNumericField("Step Scale:", 1, 0);
            gd.addNumericField("Lower Threshold Red:", threshRedL, 0);
            gd.addNumericField("Upper Threshold Red:", threshRedU, 0);
            gd.addNumericField("Lower Threshold Green:", threshGreenL, 0);
            gd.addNumericField("Upper Threshold Green:", threshGreenU, 0);
            gd.addNumericField("Lower Threshold Blue:", threshBlueL, 0);
            gd.addNumericField("Upper Threshold Blue:", threshBlueU, 0);
            gd.addNumericField("Starting X point:", XStart, 0);
            gd.addNumericField("Starting Y point:", YStart, 0);
            gd.addNumericField("Ending X point:", XEnd, 0);
            gd.addNumericField("Ending Y point:", YEnd, 0);
            // Defaults to off, so the index is 1 unless txt is picked.
            gd.addChoice("File Type", FileType, "off");
            gd.addCheckbox("Output surface points only", isSurface);
            gd.addCheckbox("Split the colour channels", splitRGB);
            gd.addCheckbox("Split the Z-stacks", splitStack);
            gd.addCheckbox("Append to file", append);
            gd.showDialog();
            StartSlice = (int) gd.getNextNumber();
            EndSlice = (int) gd.getNextNumber();
            stepSize = (int) gd.getNextNumber();
            stepScale = gd.getNextNumber();
            threshRedL = gd.getNextNumber();
            threshRedU = gd.getNextNumber();
            threshGreenL = gd.getNextNumber();
            threshGreenU = gd.getNextNumber();
            threshBlueL = gd.getNextNumber();
            threshBlueU = gd.getNextNumber();
            XStart = (int) gd.getNextNumber();
            YStart = (int) gd.getNextNumber();
            XEnd = (int) gd.getNextNumber();
            YEnd = (int) gd.getNextNumber();
            // The step may not exceed the number of slices from StartSlice onward: with 10 slices
            // and StartSlice 4, steps 1 to 7 pass.
            if (stepSize < 1 || stepSize > (slices - StartSlice + 1)) {
                return -1;
            }
            if (StartSlice < 1 || EndSlice > slices)
                return -1;
            // A value may equal width or height because the end points are exclusive.
            if (XStart < 0 || XStart > width)
                return -1;
            if (YStart < 0 || YStart > height)
                return -1;
            if (XEnd < 0 || XEnd > width)
                return -1;
            if (YEnd < 0 || YEnd > height)
                return -1;
            // Checkbox values are stored only when every number passed the checks above.
            isSurface = gd.getNextBoolean();
            splitRGB = gd.getNextBoolean();
            splitStack = gd.getNextBoolean();
            append = gd.getNextBoolean();

            ChoiceIndex = gd.getNextChoiceIndex();
        } else {
            // A single image skips the area, threshold and split fields, so it uses the bounds
            // from run and the current field values.
            gd.addCheckbox("Output surface points only", isSurface);
            gd.addStringField("Header:", "Cartesian Coordinates:\nX\tY\tZ", 25);
            gd.showDialog();
            // The single-slice dialog has no file type choice, so ChoiceIndex stays 0; its
            // header is asked here, not in the header dialog below.
            slices = 1;
            StartSlice = 1;
            EndSlice = 1;
            stepSize = 1;
            isSurface = gd.getNextBoolean();
            header = gd.getNextString();
        }
        // Values are read before this check, so they may come from a cancelled dialog, but
        // returning -1 makes run stop before using them.
        if (gd.wasCanceled()) {
            return -1;
        }

        // Only the stack dialog's txt type asks for a header here.
        if (ChoiceIndex == 0 && slices > 1) {
            GenericDialog gd_header = new GenericDialog("Set Header");
            gd_header.addStringField("Header:", "Cartesian Coordinates:\nX\tY\tZ", 25);
            gd_header.showDialog();
            header = gd_header.getNextString();
        }
        // 0 means txt and 1 means off.
        return ChoiceIndex;
    }
}
