/*
 * Copies a fixed set of EXIF tags from one picture's metadata onto another file. getExifData reads
 * a file's tags and returns null if reading fails. setExifData takes that result as an Object, so
 * a null source simply does nothing.
 */
package com.bridatra.touiteur;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class PictureExifHandler {

  /**
   * Only these tags are carried over: orientation, date, camera, exposure and GPS fields.
   */
  private static final String[] mKeptData = { "Orientation",
      "DateTime",
      "Make",
      "Model",
      "Flash",
      "WhiteBalance",
      "ISOSpeedRatings",
      "ExposureTime",
      "FNumber",
      "FocalLength",
      "GPSAltitude",
      "GPSAltitudeRef",
      "GPSLatitude",
      "GPSLatitudeRef",
      "GPSLongitude",
      "GPSLongitudeRef",
      "GPSProcessingMethod",
      "GPSTimeStamp"
      };

  public static ExifInterface getExifData(File picFile) {
    ExifInterface ei = null;
    try {
      ei = new ExifInterface(picFile.getAbsolutePath());
    } catch (IOException e) {
    }
    return ei;
  }

  public static void setExifData(File picFile, Object srcData) {
    if (srcData instanceof ExifInterface) {
      try {
        ExifInterface srcExifData = (ExifInterface) srcData;
        ExifInterface outExifData = new ExifInterface(picFile.getAbsolutePath());
        boolean hasData = false;
        for (String tagName : mKeptData) {
          String value = srcExifData.getAttribute(tagName);
          if (value!=null) {
            outExifData.setAttribute(tagName, String.valueOf(value));
            hasData = true;
          }
        }
        // The file is rewritten only when at least one tag was copied, and then the Software tag
        // is set as well.
        if (hasData) {
          outExifData.setAttribute(ExifInterface.TAG_SOFTWARE, "Plume");
          outExifData.saveAttributes();
        }
      } catch (IOException e) {
      }
    }
  }
}
