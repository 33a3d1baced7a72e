package de.torratix.carma4.core.util;

import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.Dimension;

 /**
  * A wrapper class for the settings of the screenshot/graph export/save GUI interaction.
  */
 public final class ExportScreenshot {
	 
     /**
      * Whether a screenshot or a printout is exported. The default is a screenshot.
      */
     public static ExportImageType imageType = ExportImageType.SCREENSHOT;
     /**
      * Format of the exported image. The default image format is PNG.
      */
     public static ExportImageFormat imageFormat = ExportImageFormat.PNG;
     
     /**
      * Static and shared by all callers, so a change made for one export stays in effect for the
      * next one.
      */
     public static boolean autoOpen = false;
     
     /**
      * Add a border to the processed image
      */
     public static boolean withBorder = true;
     public static boolean transparent = false;
     /**
      * Selectable sizes of the exported image. DIMENSION_0 keeps the original size.
      */
     public enum ExportImageDimensions {
         
         /**
          * Holds no size; toString shows the translated IMAGE_SIZE_UNCHANGED text for this entry.
          */
         DIMENSION_0(null),  // default/unchanged size
         DIMENSION_1(new Dimension(800, 600)),
         DIMENSION_2(new Dimension(960, 600)),
         DIMENSION_3(new Dimension(1024, 768)),
         DIMENSION_4(new Dimension(1280, 720)),
         DIMENSION_5(new Dimension(1920, 1200));
         private Dimension dimension = null;
         
         ExportImageDimensions(Dimension d) {
             dimension = d;
         }
         /**
          * For an entry with a size, this shows width and height, e.g. "1024 x 768".
          */
         public final String toString() {
             if (dimension == null){
                 return Localizer.translate("IMAGE_SIZE_UNCHANGED");
             }
             return dimension.width + " x " + dimension.height;
         }
         /**
          * Returns a new Dimension on each call, so callers cannot change the constant's size.
          * Precondition: the entry is not DIMENSION_0, whose dimension is null.
          */
         public final Dimension getDimension() {
             return new Dimension(dimension.width, dimension.height);
         }
     }
     
     /**
      * Supported image formats: PNG or JPEG.
      */
     public enum ExportImageFormat {
         JPEG, PNG;
         /**
          * The label is looked up by the constant's name, so the localization keys must be JPEG
          * and PNG.
          */
         public final String toString() {
             return Localizer.translate(name().toString());
         }
     }
     public static ExportImageDimensions imageDimensions = ExportImageDimensions.DIMENSION_0;
 
     public enum ExportImageFunction {
         SAVE, COPY, CANCEL
     }
     public static ExportImageFunction imageFunction = ExportImageFunction.SAVE;
     
     public enum ExportImageType {
         SCREENSHOT, PRINTOUT;
         /**
          * The localization keys must match the constant names SCREENSHOT and PRINTOUT.
          */
         public final String toString() {
             return Localizer.translate(name().toString());
         }
     }
 
     /**
      * Tell whether the user cancelled the screenshot creation or not.
      * @return true for cancel, false for save/copy
      */
     public static boolean isCancelled() {
         // CANCEL is the only function counted as a cancel.
         return imageFunction == ExportImageFunction.CANCEL;
     }
 
 }
