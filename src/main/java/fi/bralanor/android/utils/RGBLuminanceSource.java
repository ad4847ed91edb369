/*
 * Turns an Android Bitmap, or an image file decoded by path, into the one-byte-per-pixel greyscale
 * buffer that a ZXing LuminanceSource must supply. Pixels are stored row by row, so row y starts
 * at y * width.
 */
package fi.bralanor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

import java.io.FileNotFoundException;

public final class RGBLuminanceSource extends LuminanceSource {

  private final byte[] luminances;

  public RGBLuminanceSource(String path) throws FileNotFoundException {
    this(decodeBitmap(path));
  }

  public RGBLuminanceSource(Bitmap image) {
    super(image.getWidth(), image.getHeight());
    int width = image.getWidth();;
    int height = image.getHeight();;
    int[] pixels = new int[width * height];

    image.getPixels(pixels, 0, width, 0, 0, width, height);

    luminances = new byte[width * height];
    for (int y = 0; y < height; y++) {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        int pixel = pixels[offset + x];
        // The alpha channel is ignored. For example, r=200, g=100, b=0 gives (200+100+100+0)>>2 =
        // 100.
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        if (r == g && g == b) {
          // Image is already greyscale, so pick any channel.
          luminances[offset + x] = (byte) r;
        } else {
          // Calculate luminance cheaply, favoring green.
          luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
        }
      }
    }
  }

  private static Bitmap decodeBitmap(String path) throws FileNotFoundException {
	  Bitmap image = BitmapFactory.decodeFile(path);
    if (image == null) {
      throw new FileNotFoundException("Couldn't open " + path);
    }
    return image;
  }

  @Override
  public byte[] getRow(int y, byte[] row) {
    if (y < 0 || y >= getHeight()) {
      throw new IllegalArgumentException("Requested row is outside the image: " + y);
    }
    int width = getWidth();
    // The caller's array is reused when it is large enough. Otherwise a new one of exactly width
    // bytes is allocated.
    if (row == null || row.length < width) {
      row = new byte[width];
    }
    System.arraycopy(luminances, y * width, row, 0, width);
    return row;
  }

  /**
   * Returns the stored array itself, so changes made by the caller change this source.
   */
  @Override
  public byte[] getMatrix() {
    return luminances;
  }

}
