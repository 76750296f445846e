package ftp_client;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers shared by the client for settings files, size and path formatting, file icons and
 * a blocking yes/no dialog.
 */
public class Misc {

    /**
     * read an object in a given file
     *
     * @param path the file path
     * @return the object
     */
    public static Object readObjectFromFile(String path) {
        FileInputStream fis = null;
        try {
            // A missing file is not an error: null is returned without any message, while a failed
            // read or deserialization also returns null but reports it.
            if (!(new File(path)).exists()) {
                return null;
            }

            fis = new FileInputStream(path);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            ois.close();
            fis.close();
            return obj;
        } catch (Exception e) {
            // On failure only the file stream is closed here, and any error while closing is
            // ignored so the caller still gets null.
            try { if (fis != null) fis.close(); } catch (Exception ee) { }
            Message.sendError("Impossible de récupérer les paramètres.");
            return null;
        }
    }

    /**
     * write an object in a given file
     *
     * @param path the file path
     * @param obj the object
     * @return true if no exception
     */
    public static boolean writeFileFromObject(String path, Object obj) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.close();
            fos.close();
            return true;
        } catch (Exception e) {
            try { if (fos != null) fos.close(); } catch (Exception ee) { }
            Message.sendError("Impossible de sauvegarder les paramètres.");
            return false;
        }
    }

    /**
     * Units are decimal (1000, not 1024) and each threshold is strict, so 1500000 gives "1.50 Mo"
     * and exactly 1000 gives "1000 o". Below 1000 the fraction is cut by the int cast, so 999.9
     * gives "999 o".
     */
    public static String sizeToString(double size) {
        if (size > 1e9) {
            return Misc.numberToString(size / 1e9, 2) + " Go";
        } else if (size > 1e6) {
            return Misc.numberToString(size / 1e6, 2) + " Mo";
        } else if (size > 1e3) {
            return Misc.numberToString(size / 1e3, 2) + " Ko";
        } else {
            return ((int) size) + " o";
        }
    }

    /**
     * Same output as the double overload. Dividing by a double literal promotes the long, so 2500
     * gives "2.50 Ko".
     */
    public static String sizeToString(long size) {
        if (size > 1e9) {
            return Misc.numberToString(size / 1e9, 2) + " Go";
        } else if (size > 1e6) {
            return Misc.numberToString(size / 1e6, 2) + " Mo";
        } else if (size > 1e3) {
            return Misc.numberToString(size / 1e3, 2) + " Ko";
        } else {
            return size + " o";
        }
    }

    /**
     * format a number to a String, with a max of n_digits after the dot "." If
     * the number has less than n_digits after the dot "." it will be completed
     * with chars '0'
     *
     * @param n the number
     * @param n_digits count of digits after the dot "."
     * @return the String
     */
    public static String numberToString(Number n, int n_digits) {
        // Digits are truncated, not rounded, and the dot is always kept: 2.999 with 2 gives
        // "2.99", 5 with 2 gives "5.00", and 5 with 0 gives "5.".
        String str = n.toString();
        // Holds the index just after the dot, or 0 when there is none.
        int dot = str.indexOf(".") + 1;

        // si pas de virgule
        if (dot == 0) {
            str += ".";
            dot = str.length();
        }

        // on tronque puis on complète avec des '0'
        str = str.substring(0, Math.min(str.length(), dot + n_digits));
        while (str.length() < dot + n_digits) {
            str += "0";
        }

        return str;
    }

    /**
     * Retourne l'icône associé au fichier donné
     *
     * @param fFile le fichier
     * @return l'image
     */
    public static Image getSystemImageFromFile(File fFile) {
        // getting the associate icon
        ImageData imgData = getImageData(fFile);
        if (imgData != null) {
            return new org.eclipse.swt.graphics.Image(org.eclipse.swt.widgets.Display.getCurrent(), imgData);
        } else {
            return null;
        }
    }

    /**
     * get the ImageData of the given file
     *
     * @param file the file
     * @return the ImageData corresponding to the system associated icon
     */
    public static ImageData getImageData(File file) {
        try {
            if (!file.exists()) {
                return null;
            }
            javax.swing.Icon icon = null;

            // The Swing file chooser supplies the platform icon for the file; any failure on this
            // path returns null instead of throwing.
            icon = new javax.swing.JFileChooser().getIcon(file);

            if (icon == null) {
                return null;
            }

            // Painting into an ARGB buffer gives a DirectColorModel, so the first branch of
            // convertToImageData handles it.
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            icon.paintIcon(null, image.getGraphics(), 0, 0);

            return convertToImageData(image);
        } catch (Exception e) {
            return null;
        }
    }

    public static ImageData convertToImageData(BufferedImage bufferedImage) {
        if (bufferedImage.getColorModel() instanceof DirectColorModel) {
            // Create a direct palette from the color masks; mostly transparent pixels become white
            DirectColorModel colorModel = (DirectColorModel) bufferedImage.getColorModel();
            PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
            WritableRaster raster = bufferedImage.getRaster();
            // Holds the R, G, B and alpha samples of one pixel of the ARGB raster.
            int[] pixelArray = new int[4];
            for (int y = 0; y < data.height; y++) {
                for (int x = 0; x < data.width; x++) {
                    raster.getPixel(x, y, pixelArray);
                    int pixel;
                    // The SWT image gets no alpha, so the threshold is alpha 100 out of 255.
                    // Fainter edge pixels become white, and stronger ones keep their colour at
                    // full opacity.
                    if (pixelArray[3] < 100) {
                        pixel = palette.getPixel(new RGB(255, 255, 255));
                    } else {
                        pixel = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));
                    }
                    data.setPixel(x, y, pixel);
                }
            }
            return data;
        } else if (bufferedImage.getColorModel() instanceof IndexColorModel) {
            // Create a palette and copy the colors across from the original image
            IndexColorModel colorModel = (IndexColorModel) bufferedImage.getColorModel();
            int size = colorModel.getMapSize();
            byte[] reds = new byte[size];
            byte[] greens = new byte[size];
            byte[] blues = new byte[size];
            colorModel.getReds(reds);
            colorModel.getGreens(greens);
            colorModel.getBlues(blues);
            RGB[] rgbs = new RGB[size];
            int n;
            for (n = 0; n < rgbs.length; n++) {
                // Java bytes are signed, and the mask maps them back to 0..255, e.g. -1 becomes
                // 255.
                rgbs[n] = new RGB(reds[n] & 0xFF, greens[n] & 0xFF, blues[n] & 0xFF);
            }
            PaletteData palette = new PaletteData(rgbs);
            ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
            // The Java colour model reports -1 when there is no transparent index, and SWT also
            // reads -1 as "none".
            data.transparentPixel = colorModel.getTransparentPixel();
            WritableRaster raster = bufferedImage.getRaster();
            int[] pixelArray = new int[1];
            for (int y = 0; y < data.height; y++) {
                for (int x = 0; x < data.width; x++) {
                    raster.getPixel(x, y, pixelArray);
                    data.setPixel(x, y, pixelArray[0]);
                }
            }
            return data;
        }
        // Any other colour model is not converted.
        return null;
    }

    public static Image getIconFromName(String fileName) {
        try {
            // Names without a dot get the ".txt" association.
            String extension = ".txt";
            int lastdot = fileName.lastIndexOf(".");
            if (lastdot != -1) {
                extension = fileName.substring(lastdot);
            }

            // When no program is associated the lookup yields null, and the resulting exception is
            // caught below so the method returns null.
            ImageData imgData = Program.findProgram(extension).getImageData();

            if (imgData == null) {
                return null;
            }

            return new org.eclipse.swt.graphics.Image(org.eclipse.swt.widgets.Display.getCurrent(), imgData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the file parent path, /my/path/collec.txt would give /my/path/
     *
     * @param file the file
     * @return the path
     */
    public static String getParentPath(File file) {
        // Keeps the trailing separator: /my/path/collec.txt gives /my/path/.
        return file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length());
    }

    /**
     * Permet de créer un dossier dans le dossier donné
     *
     * @param file le dossier
     * @param name le nom du nouveau dossier
     * @return true si ok
     */
    public static boolean makeDir(File file, String name) {
        Message.send("Création du dossier \"" + name + "\"");
        String base = "";
        // With no base the new path is just the separator followed by the name.
        if (file == null) {
            base = "";
        } else if (file.isDirectory()) {
            base = file.getAbsolutePath();
        } else {
            base = Misc.getParentPath(file);
        }

        // mkdir creates only the last level, and it returns false if the folder exists or its
        // parent is missing.
        boolean ok = (new File(base + File.separator + name)).mkdir();
        if (ok) {
            Message.send("Dossier \"" + name + "\" créé");
        } else {
            Message.sendError("Impossible de créer le dossier \"" + name + "\"");
        }
        return ok;
    }

    /**
     * Result written by the UI thread. showYesNo is synchronized so that concurrent callers cannot
     * overwrite each other's answer.
     */
    static boolean yesno_rtn = false;

    public static synchronized boolean showYesNo(final Shell shell, final String title, final String message) {
        yesno_rtn = false;
        // syncExec blocks the calling thread until the dialog is closed on the UI thread, so this
        // can be called from worker threads.
        Display.getDefault().syncExec(
                new Runnable() {
                    public void run() {
                        org.eclipse.swt.widgets.MessageBox mb = new org.eclipse.swt.widgets.MessageBox(shell, org.eclipse.swt.SWT.YES | org.eclipse.swt.SWT.NO);
                        mb.setText(title);
                        mb.setMessage(message);
                        yesno_rtn = mb.open() == org.eclipse.swt.SWT.YES;
                    }
                });
        return yesno_rtn;
    }

    /**
     * Get the last editing date of the given File
     *
     * @param f the File
     * @return a String containing the date
     */
    public static String getDate(File f) {
        // if file is ftp
        if (f instanceof FTPFile) {
            return ((FTPFile) f).getDate();
        }
        // Local files use Date.toString, a different format from the FTP date string.
        return new java.util.Date(f.lastModified()).toString();
    }

    /**
     * Get the owner of the given File
     *
     * @param f the File
     * @return a String containing the group
     */
    public static String getOwner(File f) {
        // if file is ftp
        if (f instanceof FTPFile) {
            return ((FTPFile) f).getOwnerGroup();
        }
        // Local files have no owner information.
        return "";
    }

    /**
     * Read on every call of pathBeautifulizer, so changing it affects all later results.
     */
    static public String folderSepatator = "/";

    public static String pathBeautifulizer(String path) {
        /*
         Replaces \\  \/  /\  // and \ by folderSepatator
         */
        while (path.contains("//") || path.contains("\\\\") || path.contains("\\/") || path.contains("/\\")) {
            path = path.replace("//", folderSepatator);
            path = path.replace("\\\\", folderSepatator);
            path = path.replace("\\/", folderSepatator);
            path = path.replace("/\\", folderSepatator);
        }
        return path.replace("\\", folderSepatator).replace("/", folderSepatator);
    }
};
