/*
 * Holds static lookup tables that map each ASCII code 0x00–0x7F to a one- or two-byte Code93
 * value, and encodes a byte array by joining those values and appending 0x2f. Both maps are filled
 * once, in the static initializer, when the class loads. code93byteMap is keyed by the raw input
 * byte, and code93StringMap repeats many of the same values under one-character string keys.
 * getEncodedCmd reads only code93byteMap, so that table alone decides which input is accepted and
 * which bytes come out.
 */
package com.brilavik.sdk.mobileprinter.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class to convert string to CODE93 data (barcode CMD)
 *
 */
public class Code93Table {
  /** Map of Code93 String Key and byte array */
  public static final Map<String, byte[]> code93StringMap = new HashMap<String, byte[]>();

  /** Map of Code93 byte Key and byte array */
  public static final Map<Byte, byte[]> code93byteMap = new HashMap<Byte, byte[]>();

  static {
    // key ascii
    code93byteMap.put(Byte.valueOf((byte)0x00), new byte[]{(byte)0x2c, (byte)0x1e});
    // Keys 0x01 through 0x1A share the first value byte 0x2b, and the second byte rises by one per
    // key, from 0x0a to 0x23. Keeping that step is a quick way to check an edited entry.
    code93byteMap.put(Byte.valueOf((byte)0x01), new byte[]{(byte)0x2b, (byte)0x0a});
    code93byteMap.put(Byte.valueOf((byte)0x02), new byte[]{(byte)0x2b, (byte)0x0b});
    code93byteMap.put(Byte.valueOf((byte)0x03), new byte[]{(byte)0x2b, (byte)0x0c});
    code93byteMap.put(Byte.valueOf((byte)0x04), new byte[]{(byte)0x2b, (byte)0x0d});
    code93byteMap.put(Byte.valueOf((byte)0x05), new byte[]{(byte)0x2b, (byte)0x0e});
    code93byteMap.put(Byte.valueOf((byte)0x06), new byte[]{(byte)0x2b, (byte)0x0f});
    code93byteMap.put(Byte.valueOf((byte)0x07), new byte[]{(byte)0x2b, (byte)0x10});
    code93byteMap.put(Byte.valueOf((byte)0x08), new byte[]{(byte)0x2b, (byte)0x11});
    // String-map entries sit beside the byte-map entry for the same character and repeat its
    // value, so "\t" and 0x09 both give {0x2b, 0x12}. Changing one without the other makes the two
    // maps disagree.
    code93StringMap.put("\t", new byte[] {(byte)0x2b, (byte)0x12});
    code93byteMap.put(Byte.valueOf((byte)0x09), new byte[]{(byte)0x2b, (byte)0x12});
    code93StringMap.put("\n", new byte[] {(byte)0x2b, (byte)0x13});
    code93byteMap.put(Byte.valueOf((byte)0x0A), new byte[]{(byte)0x2b, (byte)0x13});
    code93byteMap.put(Byte.valueOf((byte)0x0B), new byte[]{(byte)0x2b, (byte)0x14});
    code93StringMap.put("\f", new byte[] {(byte)0x2b, (byte)0x15});
    code93byteMap.put(Byte.valueOf((byte)0x0C), new byte[]{(byte)0x2b, (byte)0x15});
    code93StringMap.put("\r", new byte[] {(byte)0x2b, (byte)0x16});
    code93byteMap.put(Byte.valueOf((byte)0x0D), new byte[]{(byte)0x2b, (byte)0x16});
    code93byteMap.put(Byte.valueOf((byte)0x0E), new byte[]{(byte)0x2b, (byte)0x17});
    code93byteMap.put(Byte.valueOf((byte)0x0F), new byte[]{(byte)0x2b, (byte)0x18});
    code93byteMap.put(Byte.valueOf((byte)0x10), new byte[]{(byte)0x2b, (byte)0x19});
    code93byteMap.put(Byte.valueOf((byte)0x11), new byte[]{(byte)0x2b, (byte)0x1a});
    code93byteMap.put(Byte.valueOf((byte)0x12), new byte[]{(byte)0x2b, (byte)0x1b});
    code93byteMap.put(Byte.valueOf((byte)0x13), new byte[]{(byte)0x2b, (byte)0x1c});
    code93byteMap.put(Byte.valueOf((byte)0x14), new byte[]{(byte)0x2b, (byte)0x1d});
    code93byteMap.put(Byte.valueOf((byte)0x15), new byte[]{(byte)0x2b, (byte)0x1e});
    code93byteMap.put(Byte.valueOf((byte)0x16), new byte[]{(byte)0x2b, (byte)0x1f});
    code93byteMap.put(Byte.valueOf((byte)0x17), new byte[]{(byte)0x2b, (byte)0x20});
    code93byteMap.put(Byte.valueOf((byte)0x18), new byte[]{(byte)0x2b, (byte)0x21});
    code93byteMap.put(Byte.valueOf((byte)0x19), new byte[]{(byte)0x2b, (byte)0x22});
    code93byteMap.put(Byte.valueOf((byte)0x1A), new byte[]{(byte)0x2b, (byte)0x23});
    // Keys 0x1B through 0x1F move to first byte 0x2c and start its second byte again at 0x0a.
    code93byteMap.put(Byte.valueOf((byte)0x1B), new byte[]{(byte)0x2c, (byte)0x0a});
    code93byteMap.put(Byte.valueOf((byte)0x1C), new byte[]{(byte)0x2c, (byte)0x0b});
    code93byteMap.put(Byte.valueOf((byte)0x1D), new byte[]{(byte)0x2c, (byte)0x0c});
    code93byteMap.put(Byte.valueOf((byte)0x1E), new byte[]{(byte)0x2c, (byte)0x0d});
    code93byteMap.put(Byte.valueOf((byte)0x1F), new byte[]{(byte)0x2c, (byte)0x0e});
    // Space, '$', '%', '+', '-', '.' and '/' are the non-alphanumeric keys with single-byte
    // values, while other punctuation takes two bytes. The value length decides how many output
    // bytes each input byte costs in getEncodedCmd.
    code93StringMap.put(" ", new byte[] {(byte)0x26});
    code93byteMap.put(Byte.valueOf((byte)0x20), new byte[]{(byte)0x26});
    code93StringMap.put("!", new byte[] {(byte)0x2d, (byte)0x0a});
    code93byteMap.put(Byte.valueOf((byte)0x21), new byte[]{(byte)0x2d, (byte)0x0a});
    code93StringMap.put("\"", new byte[] {(byte)0x2d, (byte)0x0b});
    code93byteMap.put(Byte.valueOf((byte)0x22), new byte[]{(byte)0x2d, (byte)0x0b});
    code93StringMap.put("#", new byte[] {(byte)0x2d, (byte)0x0c});
    code93byteMap.put(Byte.valueOf((byte)0x23), new byte[]{(byte)0x2d, (byte)0x0c});
    code93StringMap.put("$", new byte[] {(byte)0x27});
    code93byteMap.put(Byte.valueOf((byte)0x24), new byte[]{(byte)0x27});
    code93StringMap.put("%", new byte[] {(byte)0x2a});
    code93byteMap.put(Byte.valueOf((byte)0x25), new byte[]{(byte)0x2a});
    code93StringMap.put("&", new byte[] {(byte)0x2d, (byte)0x0f});
    code93byteMap.put(Byte.valueOf((byte)0x26), new byte[]{(byte)0x2d, (byte)0x0f});
    code93StringMap.put("\'", new byte[] {(byte)0x2d, (byte)0x10});
    code93byteMap.put(Byte.valueOf((byte)0x27), new byte[]{(byte)0x2d, (byte)0x10});
    code93StringMap.put("(", new byte[] {(byte)0x2d, (byte)0x11});
    code93byteMap.put(Byte.valueOf((byte)0x28), new byte[]{(byte)0x2d, (byte)0x11});
    code93StringMap.put(")", new byte[] {(byte)0x2d, (byte)0x12});
    code93byteMap.put(Byte.valueOf((byte)0x29), new byte[]{(byte)0x2d, (byte)0x12});
    code93StringMap.put("*", new byte[] {(byte)0x2d, (byte)0x13});
    code93byteMap.put(Byte.valueOf((byte)0x2A), new byte[]{(byte)0x2d, (byte)0x13});
    code93StringMap.put("+", new byte[] {(byte)0x29});
    code93byteMap.put(Byte.valueOf((byte)0x2B), new byte[]{(byte)0x29});
    code93StringMap.put(",", new byte[] {(byte)0x2d, (byte)0x15});
    code93byteMap.put(Byte.valueOf((byte)0x2C), new byte[]{(byte)0x2d, (byte)0x15});
    code93StringMap.put("-", new byte[] {(byte)0x24});
    code93byteMap.put(Byte.valueOf((byte)0x2D), new byte[]{(byte)0x24});
    code93StringMap.put(".", new byte[] {(byte)0x25});
    code93byteMap.put(Byte.valueOf((byte)0x2E), new byte[]{(byte)0x25});
    code93StringMap.put("/", new byte[] {(byte)0x28});
    code93byteMap.put(Byte.valueOf((byte)0x2F), new byte[]{(byte)0x28});
    // Digits 0x30–0x39 map, in order, to the single bytes 0x00–0x09.
    code93StringMap.put("0", new byte[] {(byte)0x00});
    code93byteMap.put(Byte.valueOf((byte)0x30), new byte[]{(byte)0x00});
    code93StringMap.put("1", new byte[] {(byte)0x01});
    code93byteMap.put(Byte.valueOf((byte)0x31), new byte[]{(byte)0x01});
    code93StringMap.put("2", new byte[] {(byte)0x02});
    code93byteMap.put(Byte.valueOf((byte)0x32), new byte[]{(byte)0x02});
    code93StringMap.put("3", new byte[] {(byte)0x03});
    code93byteMap.put(Byte.valueOf((byte)0x33), new byte[]{(byte)0x03});
    code93StringMap.put("4", new byte[] {(byte)0x04});
    code93byteMap.put(Byte.valueOf((byte)0x34), new byte[]{(byte)0x04});
    code93StringMap.put("5", new byte[] {(byte)0x05});
    code93byteMap.put(Byte.valueOf((byte)0x35), new byte[]{(byte)0x05});
    code93StringMap.put("6", new byte[] {(byte)0x06});
    code93byteMap.put(Byte.valueOf((byte)0x36), new byte[]{(byte)0x06});
    code93StringMap.put("7", new byte[] {(byte)0x07});
    code93byteMap.put(Byte.valueOf((byte)0x37), new byte[]{(byte)0x07});
    code93StringMap.put("8", new byte[] {(byte)0x08});
    code93byteMap.put(Byte.valueOf((byte)0x38), new byte[]{(byte)0x08});
    code93StringMap.put("9", new byte[] {(byte)0x09});
    code93byteMap.put(Byte.valueOf((byte)0x39), new byte[]{(byte)0x09});
    code93StringMap.put(":", new byte[] {(byte)0x2d, (byte)0x23});
    code93byteMap.put(Byte.valueOf((byte)0x3A), new byte[]{(byte)0x2d, (byte)0x23});
    code93StringMap.put(";", new byte[] {(byte)0x2c, (byte)0x0f});
    code93byteMap.put(Byte.valueOf((byte)0x3B), new byte[]{(byte)0x2c, (byte)0x0f});
    code93StringMap.put("<", new byte[] {(byte)0x2c, (byte)0x10});
    code93byteMap.put(Byte.valueOf((byte)0x3C), new byte[]{(byte)0x2c, (byte)0x10});
    code93StringMap.put("=", new byte[] {(byte)0x2c, (byte)0x11});
    code93byteMap.put(Byte.valueOf((byte)0x3D), new byte[]{(byte)0x2c, (byte)0x11});
    code93StringMap.put(">", new byte[] {(byte)0x2c, (byte)0x12});
    code93byteMap.put(Byte.valueOf((byte)0x3E), new byte[]{(byte)0x2c, (byte)0x12});
    code93StringMap.put("?", new byte[] {(byte)0x2c, (byte)0x13});
    code93byteMap.put(Byte.valueOf((byte)0x3F), new byte[]{(byte)0x2c, (byte)0x13});
    code93StringMap.put("@", new byte[] {(byte)0x2c, (byte)0x1f});
    code93byteMap.put(Byte.valueOf((byte)0x40), new byte[]{(byte)0x2c, (byte)0x1f});
    code93StringMap.put("", new byte[] {(byte)0x0a});
    // Keys 0x41 through 0x5A map to the single bytes 0x0a through 0x23, one step per key.
    code93byteMap.put(Byte.valueOf((byte)0x41), new byte[]{(byte)0x0a});
    code93StringMap.put("", new byte[] {(byte)0x0b});
    code93byteMap.put(Byte.valueOf((byte)0x42), new byte[]{(byte)0x0b});
    code93StringMap.put("", new byte[] {(byte)0x0c});
    code93byteMap.put(Byte.valueOf((byte)0x43), new byte[]{(byte)0x0c});
    code93StringMap.put("", new byte[] {(byte)0x0d});
    code93byteMap.put(Byte.valueOf((byte)0x44), new byte[]{(byte)0x0d});
    code93StringMap.put("", new byte[] {(byte)0x0e});
    code93byteMap.put(Byte.valueOf((byte)0x45), new byte[]{(byte)0x0e});
    code93StringMap.put("", new byte[] {(byte)0x0f});
    code93byteMap.put(Byte.valueOf((byte)0x46), new byte[]{(byte)0x0f});
    code93StringMap.put("", new byte[] {(byte)0x10});
    code93byteMap.put(Byte.valueOf((byte)0x47), new byte[]{(byte)0x10});
    code93StringMap.put("", new byte[] {(byte)0x11});
    code93byteMap.put(Byte.valueOf((byte)0x48), new byte[]{(byte)0x11});
    code93StringMap.put("", new byte[] {(byte)0x12});
    code93byteMap.put(Byte.valueOf((byte)0x49), new byte[]{(byte)0x12});
    code93StringMap.put("", new byte[] {(byte)0x13});
    code93byteMap.put(Byte.valueOf((byte)0x4A), new byte[]{(byte)0x13});
    code93StringMap.put("", new byte[] {(byte)0x14});
    code93byteMap.put(Byte.valueOf((byte)0x4B), new byte[]{(byte)0x14});
    code93StringMap.put("", new byte[] {(byte)0x15});
    code93byteMap.put(Byte.valueOf((byte)0x4C), new byte[]{(byte)0x15});
    code93StringMap.put("", new byte[] {(byte)0x16});
    code93byteMap.put(Byte.valueOf((byte)0x4D), new byte[]{(byte)0x16});
    code93StringMap.put("", new byte[] {(byte)0x17});
    code93byteMap.put(Byte.valueOf((byte)0x4E), new byte[]{(byte)0x17});
    code93StringMap.put("", new byte[] {(byte)0x18});
    code93byteMap.put(Byte.valueOf((byte)0x4F), new byte[]{(byte)0x18});
    code93StringMap.put("", new byte[] {(byte)0x19});
    code93byteMap.put(Byte.valueOf((byte)0x50), new byte[]{(byte)0x19});
    code93StringMap.put("", new byte[] {(byte)0x1a});
    code93byteMap.put(Byte.valueOf((byte)0x51), new byte[]{(byte)0x1a});
    code93StringMap.put("", new byte[] {(byte)0x1b});
    code93byteMap.put(Byte.valueOf((byte)0x52), new byte[]{(byte)0x1b});
    code93StringMap.put("", new byte[] {(byte)0x1c});
    code93byteMap.put(Byte.valueOf((byte)0x53), new byte[]{(byte)0x1c});
    code93StringMap.put("", new byte[] {(byte)0x1d});
    code93byteMap.put(Byte.valueOf((byte)0x54), new byte[]{(byte)0x1d});
    code93StringMap.put("", new byte[] {(byte)0x1e});
    code93byteMap.put(Byte.valueOf((byte)0x55), new byte[]{(byte)0x1e});
    code93StringMap.put("", new byte[] {(byte)0x1f});
    code93byteMap.put(Byte.valueOf((byte)0x56), new byte[]{(byte)0x1f});
    code93StringMap.put("", new byte[] {(byte)0x20});
    code93byteMap.put(Byte.valueOf((byte)0x57), new byte[]{(byte)0x20});
    code93StringMap.put("", new byte[] {(byte)0x21});
    code93byteMap.put(Byte.valueOf((byte)0x58), new byte[]{(byte)0x21});
    code93StringMap.put("", new byte[] {(byte)0x22});
    code93byteMap.put(Byte.valueOf((byte)0x59), new byte[]{(byte)0x22});
    code93StringMap.put("", new byte[] {(byte)0x23});
    code93byteMap.put(Byte.valueOf((byte)0x5A), new byte[]{(byte)0x23});
    // Keys with first byte 0x2c are spread over the table: 0x00, 0x1B–0x1F, 0x3B–0x40, 0x5B–0x60
    // and 0x7B–0x7F. Each has its own second byte in the range 0x0a to 0x20, and no second byte is
    // repeated.
    code93StringMap.put("[", new byte[] {(byte)0x2c, (byte)0x14});
    code93byteMap.put(Byte.valueOf((byte)0x5B), new byte[]{(byte)0x2c, (byte)0x14});
    code93StringMap.put("\\", new byte[] {(byte)0x2c, (byte)0x15});
    code93byteMap.put(Byte.valueOf((byte)0x5C), new byte[]{(byte)0x2c, (byte)0x15});
    code93StringMap.put("]", new byte[] {(byte)0x2c, (byte)0x16});
    code93byteMap.put(Byte.valueOf((byte)0x5D), new byte[]{(byte)0x2c, (byte)0x16});
    code93StringMap.put("^", new byte[] {(byte)0x2c, (byte)0x17});
    code93byteMap.put(Byte.valueOf((byte)0x5E), new byte[]{(byte)0x2c, (byte)0x17});
    code93StringMap.put("_", new byte[] {(byte)0x2c, (byte)0x18});
    code93byteMap.put(Byte.valueOf((byte)0x5F), new byte[]{(byte)0x2c, (byte)0x18});
    code93StringMap.put("`", new byte[] {(byte)0x2c, (byte)0x20});
    code93byteMap.put(Byte.valueOf((byte)0x60), new byte[]{(byte)0x2c, (byte)0x20});
    code93StringMap.put("", new byte[] {});
    // Keys 0x61 through 0x7A share first byte 0x2e, and their second bytes run 0x0a to 0x23, the
    // same run used by the single-byte values of keys 0x41 to 0x5A.
    code93byteMap.put(Byte.valueOf((byte)0x61), new byte[]{(byte)0x2e, (byte)0x0a});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x62), new byte[]{(byte)0x2e, (byte)0x0b});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x63), new byte[]{(byte)0x2e, (byte)0x0c});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x64), new byte[]{(byte)0x2e, (byte)0x0d});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x65), new byte[]{(byte)0x2e, (byte)0x0e});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x66), new byte[]{(byte)0x2e, (byte)0x0f});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x67), new byte[]{(byte)0x2e, (byte)0x10});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x68), new byte[]{(byte)0x2e, (byte)0x11});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x69), new byte[]{(byte)0x2e, (byte)0x12});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6A), new byte[]{(byte)0x2e, (byte)0x13});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6B), new byte[]{(byte)0x2e, (byte)0x14});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6C), new byte[]{(byte)0x2e, (byte)0x15});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6D), new byte[]{(byte)0x2e, (byte)0x16});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6E), new byte[]{(byte)0x2e, (byte)0x17});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x6F), new byte[]{(byte)0x2e, (byte)0x18});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x70), new byte[]{(byte)0x2e, (byte)0x19});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x71), new byte[]{(byte)0x2e, (byte)0x1a});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x72), new byte[]{(byte)0x2e, (byte)0x1b});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x73), new byte[]{(byte)0x2e, (byte)0x1c});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x74), new byte[]{(byte)0x2e, (byte)0x1d});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x75), new byte[]{(byte)0x2e, (byte)0x1e});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x76), new byte[]{(byte)0x2e, (byte)0x1f});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x77), new byte[]{(byte)0x2e, (byte)0x20});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x78), new byte[]{(byte)0x2e, (byte)0x21});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x79), new byte[]{(byte)0x2e, (byte)0x22});
    code93StringMap.put("", new byte[] {});
    code93byteMap.put(Byte.valueOf((byte)0x7A), new byte[]{(byte)0x2e, (byte)0x23});
    code93StringMap.put("{", new byte[] {(byte)0x2c, (byte)0x19});
    code93byteMap.put(Byte.valueOf((byte)0x7B), new byte[]{(byte)0x2c, (byte)0x19});
    code93StringMap.put("|", new byte[] {(byte)0x2c, (byte)0x1a});
    code93byteMap.put(Byte.valueOf((byte)0x7C), new byte[]{(byte)0x2c, (byte)0x1a});
    code93StringMap.put("}", new byte[] {(byte)0x2c, (byte)0x1b});
    code93byteMap.put(Byte.valueOf((byte)0x7D), new byte[]{(byte)0x2c, (byte)0x1b});
    code93StringMap.put("~", new byte[] {(byte)0x2c, (byte)0x1c});
    code93byteMap.put(Byte.valueOf((byte)0x7E), new byte[]{(byte)0x2c, (byte)0x1c});
    // 0x7F is the last key, so every byte from 0x00 to 0x7F has an entry. Bytes 0x80 to 0xFF are
    // negative as Java bytes and have none.
    code93byteMap.put(Byte.valueOf((byte)0x7F), new byte[]{(byte)0x2c, (byte)0x1d});
  }

  /**
   * Get Commands (bytes) from barcode text string
   * @param srcText       (In)  ASCII bytes of source string (case sensitive)
   * @return encoded data in byte array, followed by the terminating code
   * @throws IllegalArgumentException
   *        when the srcText contains characters not in code93
   */
  public static byte[] getEncodedCmd(byte[] srcText) throws IllegalArgumentException{
    // Output bytes are collected boxed because the length is known only after every lookup. Since
    // each value has one or two bytes, n input bytes give between n+1 and 2n+1 output bytes.
    List<Byte> writeBuf = new ArrayList<Byte>();

    // Input bytes are translated one at a time, in order. An empty array skips the loop and yields
    // only {0x2f}, and a null array throws NullPointerException here.
    for(byte str : srcText) {
      // Only negative bytes (0x80–0xFF) miss the table, so any non-ASCII byte aborts the whole
      // call and no partial result is returned.
      if(!code93byteMap.containsKey(Byte.valueOf(str))) {
        // %02x prints a negative byte as its unsigned two-digit hex, so (byte)0xC3 appears as c3.
        throw new IllegalArgumentException(String.format("No corresponding value: %02x", str));
      }
      // The looked-up array is the table's own instance. Its bytes are copied into writeBuf, so
      // the returned array never shares storage with the table.
      byte[] eachCode93Value = code93byteMap.get(str);
      for(byte value : eachCode93Value) {
        writeBuf.add(Byte.valueOf(value));
      }
    }
    // "/" is the terminating code
    writeBuf.add(Byte.valueOf((byte)0x2f));

    // The bytes are unboxed into a fresh array of exact size. For example, input {0x31, 0x21}
    // looks up {0x01} and {0x2d, 0x0a}, and the result is {0x01, 0x2d, 0x0a, 0x2f}.
    byte[] tmpByte= new byte[writeBuf.size()];
    for(int i = 0; i < tmpByte.length; i++) {
      tmpByte[i] = writeBuf.get(i);
    }

    return tmpByte;
  }
}
