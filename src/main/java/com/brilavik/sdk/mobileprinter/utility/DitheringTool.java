/*
 * Turns an array of packed pixel colors into a 1-bit-per-pixel buffer using Floyd-Steinberg error
 * diffusion, and wraps such a buffer in a print-image command header. Construct it with width,
 * height and pixels, call dither(), then pass the result, getBitWidth() and getPixelHeight() to
 * generatePrintImageCommand.
 */
package com.brilavik.sdk.mobileprinter.utility;

import java.util.Arrays;

public class DitheringTool {
  private static final String TAG = DitheringTool.class.getSimpleName();
  
  private final int PIXELS_BITS = 8;
  private final int width;
  private final int bitWidth;
  private final int height;
  private int[] pixels;
  
  public DitheringTool(int width, int height, int[] pixels) {
    this.width = width;
    // Bytes per packed row, rounded up: width 10 gives (10+7)/8 = 2, with the last byte holding
    // two pixels.
    this.bitWidth = (this.width + 7)/8;
    this.height = height;
    this.pixels = pixels;
  }
  
  public byte[] dither() throws OutOfMemoryError{
    Logging.i(TAG, "", "dither() start -------------------");
    
    Logging.i(TAG, "", "Get brightness information ...");
    int[] brightness = new int[pixels.length];
    generateBrightnessPixelsToByteArray(brightness);
    
    // Row 0 holds the error for the current row and row 1 the error for the next row. The extra
    // slot keeps i+1 in bounds at the last column.
    float[][] tempErr = new float[2][width + 1];
    Arrays.fill(tempErr[0], 0);
    Arrays.fill(tempErr[1], 0);
    byte[] ditheredPixels = new byte[bitWidth * height];
    Arrays.fill(ditheredPixels, (byte)0);
    
    Logging.i(TAG, "", "Start dither process ...");
    // Floyd-Steinberg error diffusion into a 1-bit-per-pixel buffer
    for (int j = 0; j < height; ++j) {
      for (int i = 0; i < width; ++i) {
        int bitIdx     = bitWidth * j + i/PIXELS_BITS;
        // pixels must hold at least width*height entries, read row by row.
        float bytePixel = brightness[i + j * width] + tempErr[0][i];
        float e;
        // Pixels darker than 128 set their bit and brighter ones clear it, filling each byte from
        // its most significant bit. The leftover error e is spread 7/16 to the right, 3/16
        // below-left, 5/16 below and 1/16 below-right.
        if (bytePixel < 128) {
          e               = bytePixel;
          ditheredPixels[bitIdx] |=  0x80 >> (i%PIXELS_BITS);
        } else {
          e               = bytePixel - 255;
          ditheredPixels[bitIdx] &= ~(0x80 >> (i%PIXELS_BITS));
        }
        tempErr[0][i+1] += 7f * e / 16f;
        if (0 < i) {
          tempErr[1][i-1] += 3f * e / 16f;
        }
        tempErr[1][i]   += 5f * e / 16f;
        tempErr[1][i+1] += 1f * e / 16f;
      }
      // The next row's error becomes the current row's, and the next-row buffer is zeroed.
      tempErr[0] = Arrays.copyOf(tempErr[1], tempErr[1].length);
      Arrays.fill(tempErr[1], 0);
    }
    Logging.i(TAG, "", "dither() finished -------------------");
    return ditheredPixels;
  }
  
  private void generateBrightnessPixelsToByteArray(int[] brightness) {
    Logging.i(TAG, "", "generateBrightnessPixelsToByteArray() start -------------------");
    for (int i = 0; i < brightness.length; i ++) {
      int r = (pixels[i] >> 0) & 0xFF;
      int g = (pixels[i] >> 8) & 0xFF;
      int b = (pixels[i] >> 16) & 0xFF;
      // Weighted root of the squared channels. The result is at most 255: all channels at 255 give
      // sqrt(255*255) = 255.
      double m = 0.299d * r * r + 0.587d * g * g + 0.114d * b * b;
      brightness[i] = (int)Math.sqrt(m) & 0xFF;
    }
    Logging.i(TAG, "", "generateBrightnessPixelsToByteArray() finished -------------------");
  }
  
  public int getBitWidth() {
    return this.bitWidth;
  }

  public int getPixelWidth() {
    return this.width;
  }

  public int getPixelHeight() {
    return this.height;
  }
  
  public static byte[] generatePrintImageCommand(byte[] imageData, int bytesPerLine, int pixelHeight, boolean compressed) {
    Logging.i(TAG, "", "generatePrintImageCommand() start -------------------");
    byte[] cmd_1 = {};
    // Sizes are little-endian 16-bit values with the high byte capped at 0xFF, so a height of 300
    // gives y_l 44 and y_h 1.
    byte x_h = (byte)(bytesPerLine/256 > 0xFF ? 0xFF : bytesPerLine/256);
    byte x_l = (byte)(bytesPerLine%256);
    byte y_h = (byte)(pixelHeight/256 > 0xFF ? 0xFF : pixelHeight/256);
    byte y_l = (byte)(pixelHeight%256);
    
    byte[] cmd_2 = {0x1D, 0x76, 0x30, 0x00, x_l,x_h,y_l, y_h};
    
    // Only byte 3 differs between the plain and the compressed header.
    if (compressed) cmd_2[3] = 0x40;
    
    byte[] printData = new byte[cmd_1.length + cmd_2.length + imageData.length];
    
    int index = 0;
    Logging.i(TAG, "", "Copy cmd_1 data ...");
    System.arraycopy(cmd_1, 0, printData, index, cmd_1.length);
    index += cmd_1.length;
    Logging.i(TAG, "", "Copy cmd_2 data ...");
    System.arraycopy(cmd_2, 0, printData, index, cmd_2.length);
    index += cmd_2.length;
    Logging.i(TAG, "", "Copy image data ...");
    System.arraycopy(imageData, 0, printData, index, imageData.length);
    index += imageData.length;
    
    Logging.i(TAG, "", "generatePrintImageCommand() finished -------------------");
    
    return printData;
  }
}
